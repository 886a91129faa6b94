#!/usr/bin/env python3
"""Build step: unpacks the AARs, pins the app's resources to the ids of the committed R.java and
runs aapt. Usage: android_resources.py <project dir> <folder of the .aar files>"""
import os, re, shutil, subprocess, sys, zipfile

project, aar_dir = sys.argv[1], sys.argv[2]
target = os.path.join(project, "target")
classes = os.path.join(target, "classes")
res = os.path.join(project, "src", "main", "res")
manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
gen = os.path.join(target, "generated-sources", "aapt")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_aars():
    """Unzips each AAR and its jars (into target/classes, the only way they reach both class paths);
    returns the res folders and the packages of the AARs that have resources."""
    res_dirs, packages = [], []
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar"):
            continue
        out = os.path.join(target, "aars", name[:-4])
        if not os.path.isdir(out):
            with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
                aar.extractall(out)
            fix_resources(os.path.join(out, "res"))
        jars = [os.path.join(out, "classes.jar")]
        libs = os.path.join(out, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    # META-INF keeps the .kotlin_module files that Kotlin needs to find top-level functions.
                    z.extractall(classes, [m for m in z.namelist() if m != "META-INF/MANIFEST.MF"])
        res_dir = os.path.join(out, "res")
        if os.path.isdir(res_dir) and os.listdir(res_dir):
            res_dirs.append(res_dir)
            with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    return res_dirs, packages


def fix_resources(res_dir):
    """Rewrites the three forms that aapt 1 can't read."""
    if not os.path.isdir(res_dir):
        return
    for folder in os.listdir(res_dir):
        for fname in os.listdir(os.path.join(res_dir, folder)):
            path = os.path.join(res_dir, folder, fname)
            if not fname.endswith(".xml"):
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            if folder.startswith("values"):
                text = re.sub(r"<id name=(\"[^\"]+\")\s*/>", r'<item type="id" name=\1/>', text)
                text = re.sub(r'(<declare-styleable.*?</declare-styleable>)',
                              lambda m: re.sub(r'<attr (format="[^"]*" )?(name="android:[^"]+")( format="[^"]*")?', r"<attr \2", m.group(1)),
                              text, flags=re.S)
            else:
                text = text.replace('"@id/', '"@+id/')
            with open(path, "w", encoding="utf-8") as f:
                f.write(text)


def committed_ids():
    """type -> name -> id, read from the committed R.java."""
    ids, kind = {}, None
    with open(os.path.join(project, "src/main/java/com/example/shum1lov/R.java"), encoding="utf-8") as f:
        for line in f:
            m = re.search(r"static final class (\w+)", line)
            if m:
                kind = m.group(1)
                continue
            m = re.search(r"static int (\w+) = (\d+);", line)
            if m and kind:
                ids.setdefault(kind, {})[m.group(1)] = int(m.group(2))
    return ids


def defined_names():
    """type -> names that src/main/res defines; ids are those made by @+id."""
    names = {}
    for folder in sorted(os.listdir(res)):
        kind = folder.split("-")[0]
        for fname in sorted(os.listdir(os.path.join(res, folder))):
            path = os.path.join(res, folder, fname)
            with open(path, "rb") as f:
                text = f.read().decode("utf-8", "replace")
            if kind == "values":
                for tag, name in re.findall(r'<(color|dimen|string|style)\s+name="([^"]+)"', text):
                    names.setdefault(tag, set()).add(name)
            else:
                names.setdefault(kind, set()).add(fname.split(".")[0])
            if fname.endswith(".xml"):
                names.setdefault("id", set()).update(re.findall(r'"@\+id/(\w+)"', text))
    return names


def write_pins(overlay):
    ids, names = committed_ids(), defined_names()
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for kind in sorted(names):
        for name in sorted(names[kind]):
            value = ids.get(kind, {}).get(name.replace(".", "_"))
            if value is None:
                continue
            if kind == "id":
                lines.append('    <item type="id" name="%s"/>' % name)
            lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, value))
    lines.append("</resources>")
    os.makedirs(os.path.join(overlay, "values"), exist_ok=True)
    with open(os.path.join(overlay, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


def main():
    res_dirs, packages = unpack_aars()
    overlay = os.path.join(target, "res-pins")
    write_pins(overlay)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(os.path.join(target, "aapt"), exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
           "-S", res, "-S", overlay]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-J", gen, "--extra-packages", ":".join(packages), "-F", os.path.join(target, "aapt", "resources.ap_")]
    subprocess.run(cmd, check=True)
    # The committed R classes are the ones compiled.
    for committed in ("com/example/shum1lov/R.java", "androidx/fragment/R.java"):
        path = os.path.join(gen, committed)
        if os.path.exists(path):
            os.remove(path)


main()
