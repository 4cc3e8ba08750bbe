/*
 * Rewrites XML resource files under unpacked AARs in place so an older resource compiler accepts
 * them. It first reads every res XML file and collects all macro definitions, so references
 * resolve across files. It then applies each rewrite per file and writes back only the files whose
 * text changed.
 */
import java.nio.file.*; import java.util.*; import java.util.regex.*; import java.util.stream.*;
/** java tools/AarResFix.java AARS_DIR: aapt2-only syntax in unpacked AARs' res/ -> aapt v1 syntax of the same meaning (5 rules, see the report). */
public class AarResFix {
  public static void main(String[] a) throws Exception {
    Pattern id = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>"), macroRef = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    Pattern macro = Pattern.compile("\\s*<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    Pattern frac = Pattern.compile("<dimen\\s+name=\"([^\"]+)\">([-0-9.]+%p?)</dimen>");
    Pattern fmt = Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"(\\s*/>)");
    List<Path> files;
    try (Stream<Path> s = Files.walk(Paths.get(a[0]))) { files = s.filter(p -> p.toString().endsWith(".xml") && p.toString().contains("/res/")).collect(Collectors.toList()); }
    Map<String, String> macros = new HashMap<>(); Map<Path, String> text = new HashMap<>();
    for (Path p : files) { String t = Files.readString(p); text.put(p, t); for (Matcher m = macro.matcher(t); m.find(); ) macros.put(m.group(1), m.group(2).trim()); }
    int changed = 0;
    for (Path p : files) {
      String o = text.get(p), t = macro.matcher(id.matcher(o).replaceAll("<item type=\"id\" name=\"$1\"/>")).replaceAll("");
      // Expansion repeats up to five times so that macros referring to other macros resolve; an
      // undefined name fails with a NullPointerException naming the reference and the file.
      for (int i = 0; i < 5 && t.contains("@macro/"); i++)
        t = macroRef.matcher(t).replaceAll(r -> Matcher.quoteReplacement(Objects.requireNonNull(macros.get(r.group(1)), "unknown " + r.group() + " in " + p)));
      // Outside values folders, plain @id references become @+id so that each id is declared where
      // it is used.
      if (!p.getParent().getFileName().toString().startsWith("values")) t = t.replace("\"@id/", "\"@+id/");
      t = frac.matcher(t).replaceAll("<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
      t = fmt.matcher(t).replaceAll("<attr name=\"$1\"$2");
      if (!t.equals(o)) { Files.writeString(p, t); changed++; }
    }
    System.out.println("AarResFix: " + macros.size() + " macros expanded, " + changed + " files rewritten");
  }
}
