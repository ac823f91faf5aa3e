// Build helper, run by Maven at process-sources: puts the AndroidX AARs' classes on the class path
// and makes one resource table and the R classes for the app and every AAR with Debian's aapt.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class Helper {
    /**
     * Given to aapt with -I so that android: attributes used in the resources resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * Paths are relative to the project root. The order matters: unpack the AARs and gather their
     * resources, run aapt once, patch the generated R sources, then compile them. Each step reads
     * what the step before it wrote.
     */
    public static void main(String[] args) throws Exception {
        Path target = Paths.get("target");
        // Both loop passes share these lists, so test AARs join the same aapt run. packages feeds
        // --extra-packages, and symbols maps each package to the lines of its R.txt.
        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        Map<String, List<String>> symbols = new HashMap<>();
        for (String[] kind : new String[][] {{"aar-main", "classes"}, {"aar-test", "test-classes"}}) {
            Path out = target.resolve(kind[1]);
            try (Stream<Path> files = Files.list(target.resolve(kind[0]))) {
                // Sorting keeps the -S order and the package order the same on every run.
                for (Path file : files.sorted().collect(Collectors.toList())) {
                    String name = file.getFileName().toString();
                    if (name.endsWith(".jar")) {
                        unzip(Files.readAllBytes(file), out);
                        continue;
                    }
                    // E.g. core-1.0.aar gets its resources, manifest and R.txt under
                    // target/aar-res/core-1.0.
                    Path aside = target.resolve("aar-res").resolve(name.replace(".aar", ""));
                    try (ZipFile zip = new ZipFile(file.toFile())) {
                        for (ZipEntry e : Collections.list(zip.entries())) {
                            String n = e.getName();
                            if (e.isDirectory()) continue;
                            byte[] data = zip.getInputStream(e).readAllBytes();
                            if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                                unzip(data, out);
                            } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                                if (n.startsWith("res/values") && n.endsWith(".xml")) data = patchValues(new String(data, "UTF-8")).getBytes("UTF-8");
                                Path dest = aside.resolve(n);
                                Files.createDirectories(dest.getParent());
                                Files.write(dest, data);
                            }
                        }
                    }
                    Path manifest = aside.resolve("AndroidManifest.xml");
                    if (!Files.exists(manifest)) continue;
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                    // Only the first package attribute counts. A package already seen adds no res
                    // directory or R.txt, so the first AAR in sorted order wins. An AAR with no
                    // res directory still joins --extra-packages.
                    if (!m.find() || packages.contains(m.group(1))) continue;
                    packages.add(m.group(1));
                    if (Files.isDirectory(aside.resolve("res"))) resDirs.add(aside.resolve("res"));
                    Path rTxt = aside.resolve("R.txt");
                    // An absent R.txt gives an empty list, so nothing is added to that package's
                    // R.
                    symbols.put(m.group(1), Files.exists(rTxt) ? Files.readAllLines(rTxt) : List.of());
                }
            }
        }

        Path gen = target.resolve("generated-r");
        // -m with -J writes each R.java under a directory path built from its package, and the
        // walk below turns that path back into a name. --auto-add-overlay lets later -S
        // directories add new resources.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK,
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        if (Files.isDirectory(Paths.get("src/main/res"))) cmd.addAll(List.of("-S", "src/main/res"));
        if (Files.isDirectory(target.resolve("assets"))) cmd.addAll(List.of("-A", target.resolve("assets").toString()));
        for (Path res : resDirs) cmd.addAll(List.of("-S", res.toString()));
        cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        Files.createDirectories(gen);
        // A failing aapt stops the build before any R source is touched.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        List<String> sources = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(gen)) {
            for (Path r : walk.filter(f -> f.toString().endsWith("R.java")).collect(Collectors.toList())) {
                // E.g. generated-r/androidx/core/R.java gives androidx.core. The app's own package
                // has no symbols, so its R is left as generated.
                String pkg = gen.relativize(r.getParent()).toString().replace(File.separatorChar, '.');
                Files.writeString(r, fillMissing(Files.readString(r), symbols.getOrDefault(pkg, List.of())));
                sources.add(r.toString());
            }
        }
        // R classes for packages from test AARs also go to target/classes.
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", target.resolve("classes").toString()));
        javac.addAll(sources);
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0)
            throw new IllegalStateException("javac of R failed");
    }

    static void unzip(byte[] jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Leaving out module-info.class and META-INF/versions gives the class path one
                // plain copy of each class. A later entry with the same path overwrites an earlier
                // one.
                if (e.isDirectory() || e.getName().equals("module-info.class") || e.getName().startsWith("META-INF/versions/")) continue;
                Path dest = out.resolve(e.getName());
                Files.createDirectories(dest.getParent());
                Files.write(dest, in.readAllBytes());
            }
        }
    }

    /** aapt 10 knows API 29: android:lStar (API 31) is dropped and <id name/> spelled the old way. */
    static String patchValues(String xml) {
        return xml.replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "")
                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
    }

    /** Adds each symbol that a library's R.txt lists and the generated R lacks, else NoSuchFieldError. */
    static String fillMissing(String java, List<String> rTxt) {
        Map<String, StringBuilder> extra = new LinkedHashMap<>();
        for (String line : rTxt) {
            // E.g. int attr foo 0x7f010000 splits into Java type, resource type, name and value.
            // The value field is never used, and lines with fewer than three fields are skipped.
            String[] f = line.split(" ", 4);
            if (f.length < 3) continue;
            String type = f[1], name = f[2];
            // The word boundary keeps foo from matching inside bar_foo=.
            if (Pattern.compile("\\b" + Pattern.quote(name) + "\\s*=").matcher(classBody(java, type)).find()) continue;
            String value;
            // Arrays get an empty initializer. A styleable index such as View_android_text copies
            // View_text when that already exists, and other ints get 0.
            if (f[0].equals("int[]")) value = "{}";
            else if (type.equals("styleable") && name.contains("_android_")
                    && classBody(java, type).contains(" " + name.replace("_android_", "_") + "="))
                value = name.replace("_android_", "_");
            else value = "0";
            extra.computeIfAbsent(type, k -> new StringBuilder()).append("    public static final ")
                    .append(f[0]).append(' ').append(name).append('=').append(value).append(";\n");
        }
        // When the nested class does not exist, a new one is put before the last brace, and the
        // replacement restores both closing braces.
        for (Map.Entry<String, StringBuilder> e : extra.entrySet()) {
            String head = "public static final class " + e.getKey() + " {\n";
            java = java.contains(head) ? java.replace(head, head + e.getValue())
                    : java.replaceFirst("\\}\\s*$", head + e.getValue() + "}\n}\n");
        }
        return java;
    }

    static String classBody(String java, String type) {
        // The body ends at the first closing brace at four-space indent. With no such class the
        // body is empty, so every symbol of that type counts as absent.
        int start = java.indexOf("public static final class " + type + " {");
        if (start < 0) return "";
        int end = java.indexOf("\n    }", start);
        return java.substring(start, end < 0 ? java.length() : end);
    }
}
