/*
 * Rewrites compiled classes in place so that their references to old support-library classes name
 * the AndroidX or Material classes instead. main walks each directory argument and reads every
 * .class file with ASM's ClassReader. Each class passes through a ClassRemapper driven by the
 * prefix table MAP and is written back over the same file. MAP is the only shared state and is
 * filled once in the static block before main runs.
 */
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Build step (build/aapt.sh): SmartRefreshLayout's served AARs (its kernel, classic header and
 * footer) and uCrop were built against the old Android support library; this points their class
 * references at the AndroidX classes that replaced it, as Android's jetifier does.
 * Usage: java Jetify.java DIR...
 */
public class Jetify {
    /**
     * Insertion order matters: map tries the prefixes in this order and the first match wins, so a
     * LinkedHashMap keeps the lookup predictable.
     */
    static final Map<String, String> MAP = new LinkedHashMap<>();

    static {
        MAP.put("android/support/annotation/", "androidx/annotation/");
        MAP.put("android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout");
        MAP.put("android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout");
        MAP.put("android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat");
        MAP.put("android/support/v4/view/NestedScrolling", "androidx/core/view/NestedScrolling");
        MAP.put("android/support/v4/view/ScrollingView", "androidx/core/view/ScrollingView");
        MAP.put("android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat");
        MAP.put("android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager");
        MAP.put("android/support/v4/widget/NestedScrollView", "androidx/core/widget/NestedScrollView");
        MAP.put("android/support/v4/app/Fragment", "androidx/fragment/app/Fragment");
        MAP.put("android/support/v7/app/", "androidx/appcompat/app/");
        MAP.put("android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView");
        MAP.put("android/support/v7/widget/Toolbar", "androidx/appcompat/widget/Toolbar");
    }

    public static void main(String[] dirs) throws IOException {
        Remapper remapper = new Remapper(Opcodes.ASM9) {
            @Override
            public String map(String name) {
                for (Map.Entry<String, String> e : MAP.entrySet()) {
                    // Replaces only the matched prefix and keeps the rest, e.g.
                    // android/support/v4/view/ViewPager$OnPageChangeListener becomes
                    // androidx/viewpager/widget/ViewPager$OnPageChangeListener, so keys without a
                    // trailing slash carry nested classes along.
                    if (name.startsWith(e.getKey())) return e.getValue() + name.substring(e.getKey().length());
                }
                // A name that matches no key, such as any non-support class, passes through
                // unchanged.
                return name;
            }
        };
        for (String dir : dirs) {
            try (Stream<Path> files = Files.walk(Path.of(dir))) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    // Flag 0 copies frames and max stack sizes from the input, which is enough
                    // because only names change, not code.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(Files.readAllBytes(file)).accept(new ClassRemapper(writer, remapper), 0);
                    Files.write(file, writer.toByteArray());
                }
            }
        }
    }
}
