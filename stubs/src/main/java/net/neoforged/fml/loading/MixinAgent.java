// Stand-in for the NeoForge loader's mixin step: a java agent that applies the mod's mixin config
// with the real Mixin runtime before any target class loads. Its argument is the config's name.
package net.neoforged.fml.loading;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent implements ClassFileTransformer {
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/", "net/neoforged/fml/loading/"};
    private final ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);
    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) { this.transformer = transformer; }

    public static void premain(String config, Instrumentation instrumentation) {
        MixinBootstrap.init();
        Mixins.addConfiguration(config);
        // As in a single-player game, both sides run in one process, so client mixins apply too.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        MixinService.instance.phases.accept(MixinEnvironment.Phase.INIT);
        MixinService.instance.phases.accept(MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new MixinAgent(MixinService.instance.transformerFactory().createTransformer()));
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (name == null || busy.get()) return null;
        for (String prefix : SKIPPED) if (name.startsWith(prefix)) return null;
        busy.set(true);
        try {
            byte[] result = transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
            return result == bytes ? null : result;
        } catch (Throwable error) {
            // The JVM would load the class unpatched if this threw, so the load is made to fail.
            System.err.println("Mixin could not transform " + name);
            error.printStackTrace();
            return new byte[0];
        } finally {
            busy.set(false);
        }
    }
}
