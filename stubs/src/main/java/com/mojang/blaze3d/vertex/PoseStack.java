// Stand-in for Minecraft's PoseStack (Minecraft can't be had here): a stack of translations.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public final class PoseStack {
    private final Deque<float[]> poses = new ArrayDeque<>(java.util.List.of(new float[3]));

    public void pushPose() { poses.push(poses.peek().clone()); }
    public void popPose() { poses.pop(); }
    public void translate(float x, float y, float z) { float[] p = poses.peek(); p[0] += x; p[1] += y; p[2] += z; }
}
