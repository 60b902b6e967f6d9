import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven in generate-sources: unpacks the AARs that Maven resolved (classes into
 * target/classes, test-only ones into target/aar-test-classes; res/assets beside), runs Debian's aapt to make R.java and the
 * resource package, and writes Robolectric's test_config.properties.
 * Arguments: base dir, build dir (holding aars-runtime.txt and aars-test.txt), framework-res.apk.
 */
public class Prep {
    static final Pattern PKG = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = Paths.get(args[1]).toAbsolutePath();
        List<String> runtime = readPath(target.resolve("aars-runtime.txt"));
        List<String> test = readPath(target.resolve("aars-test.txt"));
        String frameworkRes = args[2];
        Path assets = target.resolve("aar-assets");
        Files.createDirectories(assets);
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        packages.add("app");
        for (String aar : runtime) {
            Path dir = target.resolve("aar").resolve(Paths.get(aar).getFileName().toString());
            unpack(Paths.get(aar), dir, target.resolve("classes"), assets);
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res").toString());
            Path rtxt = dir.resolve("R.txt");
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                Matcher m = PKG.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        for (String aar : test) {
            if (runtime.contains(aar)) continue;
            Path dir = target.resolve("aar-test").resolve(Paths.get(aar).getFileName().toString());
            unpack(Paths.get(aar), dir, target.resolve("aar-test-classes"), null);
        }
        Path gen = target.resolve("generated-sources").resolve("r");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes,
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) { cmd.add("-S"); cmd.add(res); }
        cmd.add("-A"); cmd.add(assets.toString());
        cmd.add("--extra-packages"); cmd.add(String.join(":", packages));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.valrelin.vttvfullpro\n");
    }

    static List<String> readPath(Path file) throws IOException {
        String s = Files.exists(file) ? Files.readString(file).trim() : "";
        List<String> out = new ArrayList<>();
        for (String e : s.split(File.pathSeparator)) if (e.endsWith(".aar")) out.add(e);
        return out;
    }

    static void unpack(Path aar, Path dir, Path classes, Path assets) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                if (e.isDirectory()) continue;
                String name = e.getName();
                try (InputStream in = zip.getInputStream(e)) {
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(in, classes);
                    } else if (assets != null && name.startsWith("assets/")) {
                        copy(in, assets.resolve(name.substring(7)));
                    } else {
                        copy(in, dir.resolve(name));
                    }
                }
            }
        }
    }

    static void unjar(InputStream in, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) copy(zin, classes.resolve(e.getName()));
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
