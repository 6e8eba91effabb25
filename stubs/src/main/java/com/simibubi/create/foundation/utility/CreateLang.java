// Stand-in for Create's CreateLang (Create can't be had here).
package com.simibubi.create.foundation.utility;

import java.util.Locale;

public final class CreateLang {
    public static String asId(String name) { return name.toLowerCase(Locale.ROOT); }
}
