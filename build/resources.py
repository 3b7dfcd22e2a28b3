#!/usr/bin/env python3
"""Resource step of the build (run from the project root after Maven has copied the AARs).

    python3 build/resources.py [--aar-dir target/aar] [--out target]

1. Unzips each AAR's classes.jar (and libs/*.jar) into <out>/classes; the androidx.test AARs
   go to <out>/test-classes.
2. Copies each library's res/ into <out>/aapt-work/lib-res/<n>-<package>/ with the rewrites
   Debian's aapt (v1) needs.
3. Generates <out>/aapt-work/public-res/values/public.xml from the shipped R.java, so that aapt
   gives the app's resources the ids R.java holds.
4. Runs aapt: <out>/resources.ap_ and <out>/R.txt; checks R.txt against R.java.
5. Writes a Java R class per library package into <out>/generated-sources/r.
6. Writes <out>/test-classes/com/android/tools/test_config.properties for Robolectric.

A second run with unchanged inputs only checks that the outputs are there.
Standard library only; exits non-zero on any failure.
"""

import argparse
import hashlib
import io
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

APP_PACKAGE = "se.dravavia.carelockconfig"
MANIFEST = "src/main/AndroidManifest.xml"
APP_RES = "src/main/res"
APP_ASSETS = "src/main/assets"
APP_R_JAVA = "src/main/java/se/dravavia/carelockconfig/R.java"
FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
MAX_RES_VERSION = 29
# Attributes aapt v1 cannot resolve against the API 29 framework: (styleable, attr name, id).
RESTORED_STYLEABLE_ATTRS = [("ColorStateListItem", "android_lStar", 0x01010647)]
STAMP_VERSION = "1"


class BuildError(Exception):
    pass


def log(msg):
    print("[resources] " + msg, flush=True)


# --------------------------------------------------------------------------------------------
# AARs
# --------------------------------------------------------------------------------------------

def aar_package(zf):
    try:
        manifest = zf.read("AndroidManifest.xml").decode("utf-8")
    except KeyError:
        raise BuildError("%s has no AndroidManifest.xml" % zf.filename)
    m = re.search(r'<manifest\b[^>]*?\bpackage\s*=\s*"([^"]+)"', manifest, re.S)
    if not m:
        raise BuildError("no package in the manifest of %s" % zf.filename)
    return m.group(1)


def is_test_aar(name, package):
    return package.startswith("androidx.test") or name.startswith(("monitor-", "espresso-"))


def extract_jar_bytes(data, dest, label):
    """Unzips a jar (given as bytes) into dest; returns the number of files written."""
    count = 0
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for info in jar.infolist():
            name = info.filename
            if info.is_dir() or name.upper() == "META-INF/MANIFEST.MF":
                continue
            norm = os.path.normpath(name)
            if norm.startswith("..") or os.path.isabs(norm):
                raise BuildError("unsafe path %s in %s" % (name, label))
            target = os.path.join(dest, norm)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, "wb") as fh:
                fh.write(jar.read(info))
            count += 1
    return count


def read_aars(aar_dir):
    aars = []
    for fname in sorted(os.listdir(aar_dir)):
        if not fname.endswith(".aar"):
            continue
        path = os.path.join(aar_dir, fname)
        with zipfile.ZipFile(path) as zf:
            names = zf.namelist()
            package = aar_package(zf)
            rtxt = zf.read("R.txt").decode("utf-8") if "R.txt" in names else None
            has_res = any(n.startswith("res/") and not n.endswith("/") for n in names)
        aars.append({
            "file": fname, "path": path, "package": package, "rtxt": rtxt,
            "has_res": has_res, "test": is_test_aar(fname, package),
        })
    return aars


def extract_classes(aars, out):
    for aar in aars:
        dest = os.path.join(out, "test-classes" if aar["test"] else "classes")
        with zipfile.ZipFile(aar["path"]) as zf:
            for name in zf.namelist():
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    extract_jar_bytes(zf.read(name), dest, "%s!%s" % (aar["file"], name))


# --------------------------------------------------------------------------------------------
# Library res rewrites for aapt v1
# --------------------------------------------------------------------------------------------

VERSION_QUALIFIER = re.compile(r"-v(\d+)$")
MACRO_DEF = re.compile(r'[ \t]*<macro\s+name="([^"]+)"\s*>(.*?)</macro>[ \t]*\n?', re.S)
MACRO_REF = re.compile(r"@macro/([A-Za-z0-9_.]+)")
ID_TAG = re.compile(r"<id(\s|/|>)")
ANDROID_ATTR_TAG = re.compile(r'<attr\b[^>]*\bname="android:[^"]*"[^>]*>')
FORMAT_ATTR = re.compile(r'\s+format="[^"]*"')
PERCENT_DIMEN = re.compile(r'<dimen(\s+name="[^"]+")\s*>([^<]*%)</dimen>')
DROPPED_STYLEABLE_ATTRS = re.compile(r'[ \t]*<attr\s+name="android:lStar"\s*/>[ \t]*\n?')


def folder_version(folder):
    m = VERSION_QUALIFIER.search(folder)
    return int(m.group(1)) if m else 0


def rewrite_values(text, macros):
    text = MACRO_DEF.sub("", text)
    text = ID_TAG.sub(lambda m: '<item type="id"' + m.group(1), text)
    text = text.replace("</id>", "</item>")
    text = ANDROID_ATTR_TAG.sub(lambda m: FORMAT_ATTR.sub("", m.group(0)), text)
    text = PERCENT_DIMEN.sub(r'<item type="dimen"\1 format="fraction">\2</item>', text)
    text = DROPPED_STYLEABLE_ATTRS.sub("", text)
    return expand_macros(text, macros)


def rewrite_file(text, macros):
    text = text.replace('"@id/', '"@+id/')
    return expand_macros(text, macros)


def expand_macros(text, macros):
    if "@macro/" not in text:
        return text

    def repl(m):
        if m.group(1) not in macros:
            raise BuildError("undefined macro @macro/%s" % m.group(1))
        return macros[m.group(1)]
    return MACRO_REF.sub(repl, text)


def collect_macros(res_dir):
    raw = {}
    for folder in sorted(os.listdir(res_dir)):
        if not folder.startswith("values"):
            continue
        for fname in sorted(os.listdir(os.path.join(res_dir, folder))):
            if fname.endswith(".xml"):
                with open(os.path.join(res_dir, folder, fname), encoding="utf-8") as fh:
                    for m in MACRO_DEF.finditer(fh.read()):
                        raw[m.group(1)] = m.group(2).strip()
    resolved = {}

    def resolve(name, seen):
        if name in resolved:
            return resolved[name]
        if name in seen:
            raise BuildError("macro loop at @macro/%s" % name)
        value = MACRO_REF.sub(lambda m: resolve(m.group(1), seen | {name}), raw[name])
        resolved[name] = value
        return value
    for name in raw:
        resolve(name, frozenset())
    return resolved


def copy_library_res(aar, dest):
    """Extracts res/ of an AAR into dest with the aapt v1 rewrites."""
    shutil.rmtree(dest, ignore_errors=True)
    tmp = dest + ".raw"
    shutil.rmtree(tmp, ignore_errors=True)
    with zipfile.ZipFile(aar["path"]) as zf:
        for name in zf.namelist():
            if not name.startswith("res/") or name.endswith("/"):
                continue
            parts = name.split("/")
            if len(parts) != 3 or folder_version(parts[1]) > MAX_RES_VERSION:
                continue
            target = os.path.join(tmp, parts[1], parts[2])
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, "wb") as fh:
                fh.write(zf.read(name))
    if not os.path.isdir(tmp):
        return False
    macros = collect_macros(tmp)
    for folder in sorted(os.listdir(tmp)):
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for fname in sorted(os.listdir(os.path.join(tmp, folder))):
            src = os.path.join(tmp, folder, fname)
            dst = os.path.join(dest, folder, fname)
            if not fname.endswith(".xml"):
                shutil.copyfile(src, dst)
                continue
            with open(src, encoding="utf-8") as fh:
                text = fh.read()
            if folder.startswith("values"):
                text = rewrite_values(text, macros)
            else:
                text = rewrite_file(text, macros)
            with open(dst, "w", encoding="utf-8") as fh:
                fh.write(text)
    shutil.rmtree(tmp)
    return True


# --------------------------------------------------------------------------------------------
# Shipped R.java -> public.xml
# --------------------------------------------------------------------------------------------

def parse_r_java(path):
    """Returns {(type, name): id} from the app's R.java."""
    with open(path, encoding="utf-8") as fh:
        text = fh.read()
    fields = {}
    current = None
    for line in text.splitlines():
        m = re.match(r"\s*public static final class (\w+)\s*\{", line)
        if m:
            current = m.group(1)
            continue
        m = re.match(r"\s*public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|-?\d+)\s*;", line)
        if m and current:
            fields[(current, m.group(1))] = int(m.group(2), 0) & 0xFFFFFFFF
    if not fields:
        raise BuildError("no fields found in " + path)
    return fields


VALUES_TAG_TYPES = {
    "string": "string", "color": "color", "dimen": "dimen", "bool": "bool",
    "integer": "integer", "fraction": "fraction", "drawable": "drawable", "plurals": "plurals",
    "string-array": "array", "integer-array": "array", "array": "array", "style": "style",
    "attr": "attr",
}


def scan_res_dir(res_dir, found):
    """Adds {type: set(names)} of the resources res_dir defines (incl. @+id) to found."""
    for folder in sorted(os.listdir(res_dir)):
        fdir = os.path.join(res_dir, folder)
        if not os.path.isdir(fdir):
            continue
        rtype = folder.split("-")[0]
        for fname in sorted(os.listdir(fdir)):
            path = os.path.join(fdir, fname)
            if rtype == "values":
                if fname.endswith(".xml"):
                    scan_values_file(path, found)
                continue
            name = fname.split(".")[0]
            found.setdefault(rtype, set()).add(name)
            if fname.endswith(".xml"):
                with open(path, encoding="utf-8") as fh:
                    for m in re.finditer(r'"@\+id/([A-Za-z0-9_.]+)"', fh.read()):
                        found.setdefault("id", set()).add(m.group(1))


def scan_values_file(path, found):
    try:
        root = ET.parse(path).getroot()
    except ET.ParseError as e:
        raise BuildError("cannot parse %s: %s" % (path, e))
    for el in root:
        tag = el.tag
        name = el.get("name")
        if not isinstance(tag, str) or not name:
            continue
        if tag == "item":
            rtype = el.get("type")
        elif tag == "declare-styleable":
            for child in el:
                cname = child.get("name") or ""
                if child.tag == "attr" and not cname.startswith("android:"):
                    found.setdefault("attr", set()).add(cname)
            continue
        else:
            rtype = VALUES_TAG_TYPES.get(tag)
        if rtype:
            found.setdefault(rtype, set()).add(name)


def java_name(name):
    return name.replace(".", "_").replace(":", "_")


def write_public_xml(fields, res_dirs, dest_dir):
    found = {}
    for d in res_dirs:
        scan_res_dir(d, found)
    type_ids = {}
    for (rtype, name), rid in fields.items():
        tid = (rid >> 16) & 0xFF
        if type_ids.setdefault(rtype, tid) != tid:
            raise BuildError("R.java type %s has two type ids" % rtype)
    lines = ['<?xml version="1.0" encoding="utf-8"?>',
             "<!-- Generated by build/resources.py from R.java: do not edit. -->",
             "<resources>"]
    app_found = {}
    scan_res_dir(res_dirs[0], app_found)
    missing = []
    for (rtype, name), rid in sorted(fields.items(), key=lambda kv: kv[1]):
        xml_name = name
        if rtype == "style":
            candidates = sorted(n for n in app_found.get("style", ()) if java_name(n) == name)
            candidates = candidates or sorted(n for n in found.get("style", ()) if java_name(n) == name)
            xml_name = candidates[0] if candidates else name.replace("_", ".")
        elif rtype not in ("id",) and name not in found.get(rtype, ()):
            missing.append("%s/%s" % (rtype, name))
        if rtype == "id":
            lines.append('    <item type="id" name="%s"/>' % xml_name)
        lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (rtype, xml_name, rid))
    if missing:
        raise BuildError("R.java names resources no res dir defines: " + ", ".join(missing))
    # aapt v1 wants type 1 to be attr (or empty): give every other type a fixed unused id.
    next_tid = max(type_ids.values()) + 1
    for rtype in sorted(found):
        if rtype in type_ids or not found[rtype]:
            continue
        name = sorted(found[rtype])[0]
        lines.append('    <public type="%s" name="%s" id="0x7f%02x0000"/>' % (rtype, name, next_tid))
        type_ids[rtype] = next_tid
        next_tid += 1
    lines.append("</resources>")
    os.makedirs(os.path.join(dest_dir, "values"), exist_ok=True)
    with open(os.path.join(dest_dir, "values", "public.xml"), "w", encoding="utf-8") as fh:
        fh.write("\n".join(lines) + "\n")


# --------------------------------------------------------------------------------------------
# R.txt
# --------------------------------------------------------------------------------------------

def parse_r_txt(text):
    """Returns (ints, arrays): ints {(type, name): value}, arrays {name: [ids]} (styleables)."""
    ints, arrays = {}, {}
    for line in text.splitlines():
        line = line.strip()
        if not line:
            continue
        m = re.match(r"int\[\] styleable (\w+) \{(.*)\}$", line)
        if m:
            body = m.group(2).strip()
            arrays[m.group(1)] = [int(x, 0) for x in body.split(",")] if body else []
            continue
        m = re.match(r"int (\w+) (\w+) (\S+)$", line)
        if not m:
            raise BuildError("cannot read R.txt line: " + line)
        ints[(m.group(1), m.group(2))] = int(m.group(3), 0)
    return ints, arrays


def restore_styleable_attrs(ints, arrays):
    """Puts back the attrs dropped from declare-styleables for aapt v1 (e.g. android:lStar)."""
    for styleable, attr, attr_id in RESTORED_STYLEABLE_ATTRS:
        if styleable not in arrays or ("styleable", styleable + "_" + attr) in ints:
            continue
        old = arrays[styleable]
        children = [(name, old[idx]) for (rtype, name), idx in ints.items()
                    if rtype == "styleable" and is_child_of(name, styleable, arrays)
                    and 0 <= idx < len(old)]
        children.append((styleable + "_" + attr, attr_id))
        children.sort(key=lambda c: c[1])
        arrays[styleable] = [c[1] for c in children]
        for idx, (name, _) in enumerate(children):
            ints[("styleable", name)] = idx


def is_child_of(name, styleable, arrays):
    """True if name (Styleable_attr) belongs to styleable and not to a longer styleable name."""
    if not name.startswith(styleable + "_"):
        return False
    for other in arrays:
        if other != styleable and other.startswith(styleable + "_") and name.startswith(other + "_"):
            return False
    return True


def check_app_r(fields, ints):
    bad = []
    for (rtype, name), rid in sorted(fields.items()):
        got = ints.get((rtype, name))
        if got != rid:
            bad.append("%s/%s: R.java 0x%08x, aapt %s" % (
                rtype, name, rid, "missing" if got is None else "0x%08x" % got))
    for b in bad:
        log("warning: id mismatch " + b)
    if bad:
        raise BuildError("%d ids of aapt's R differ from R.java" % len(bad))
    return len(fields)


def write_library_r(package, lib_rtxt, ints, arrays, dest_root):
    lib_ints, lib_arrays = parse_r_txt(lib_rtxt)
    by_type = {}
    missing = []  # symbols of this library's R.txt that the resolved set no longer defines
    for (rtype, name) in lib_ints:
        if (rtype, name) not in ints:
            missing.append("%s/%s" % (rtype, name))
            continue
        by_type.setdefault(rtype, []).append(name)
    for name in lib_arrays:
        if name not in arrays:
            missing.append("styleable/" + name)
            continue
        by_type.setdefault("styleable", []).append(name)
    if missing:
        # Old symbols of an older dependency version (as AGP does, keep only the ones that exist).
        log("%s: skipped %d symbols the resolved libraries no longer define (e.g. %s)" % (
            package, len(missing), sorted(missing)[0]))
    out = ["/* Generated by build/resources.py from aapt's R.txt: do not edit. */",
           "package %s;" % package, "", "public final class R {", "    private R() {}"]
    for rtype in sorted(by_type):
        out += ["", "    public static final class %s {" % rtype,
                "        private %s() {}" % rtype]
        for name in sorted(set(by_type[rtype])):
            if rtype == "styleable" and name in lib_arrays and ("styleable", name) not in lib_ints:
                values = ", ".join("0x%08x" % (v & 0xFFFFFFFF) for v in arrays[name])
                out.append("        public static final int[] %s = { %s };" % (name, values))
            else:
                value = ints[(rtype, name)]
                if rtype == "styleable":
                    out.append("        public static int %s = %d;" % (name, value))
                else:
                    out.append("        public static int %s = 0x%08x;" % (name, value & 0xFFFFFFFF))
        out.append("    }")
    out.append("}")
    path = os.path.join(dest_root, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as fh:
        fh.write("\n".join(out) + "\n")


# --------------------------------------------------------------------------------------------
# Main
# --------------------------------------------------------------------------------------------

def tree_signature(h, root):
    if not os.path.exists(root):
        h.update(b"absent " + root.encode())
        return
    if os.path.isfile(root):
        st = os.stat(root)
        h.update(("%s %d %d\n" % (root, st.st_size, st.st_mtime_ns)).encode())
        return
    for dirpath, dirnames, filenames in os.walk(root):
        dirnames.sort()
        for f in sorted(filenames):
            p = os.path.join(dirpath, f)
            st = os.stat(p)
            h.update(("%s %d %d\n" % (p, st.st_size, st.st_mtime_ns)).encode())


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--aar-dir", default="target/aar", help="dir holding the AARs (target/aar)")
    ap.add_argument("--out", default="target", help="output dir (target)")
    ap.add_argument("--force", action="store_true", help="redo everything")
    args = ap.parse_args()

    for p in (MANIFEST, APP_RES, APP_R_JAVA, FRAMEWORK_RES):
        if not os.path.exists(p):
            raise BuildError("missing " + p + " (run from the project root)")
    if not os.path.isdir(args.aar_dir):
        raise BuildError("no AAR dir " + args.aar_dir)
    if shutil.which("aapt") is None:
        raise BuildError("aapt not found (apt-get install aapt android-framework-res)")

    out = os.path.abspath(args.out)
    work = os.path.join(out, "aapt-work")
    ap_file = os.path.join(out, "resources.ap_")
    r_txt = os.path.join(out, "R.txt")
    gen_r = os.path.join(out, "generated-sources", "r")
    props = os.path.join(out, "test-classes", "com", "android", "tools", "test_config.properties")
    stamp_file = os.path.join(work, "stamp")

    h = hashlib.sha256(STAMP_VERSION.encode())
    with open(os.path.abspath(__file__), "rb") as fh:
        h.update(fh.read())
    for p in (args.aar_dir, MANIFEST, APP_RES, APP_ASSETS, APP_R_JAVA, FRAMEWORK_RES):
        tree_signature(h, p)
    h.update(out.encode())
    digest = h.hexdigest()

    aars = read_aars(args.aar_dir)
    if not aars:
        raise BuildError("no .aar files in " + args.aar_dir)
    sentinels = [ap_file, r_txt, props, os.path.join(work, "sentinels")]
    if not args.force and os.path.exists(stamp_file) and all(os.path.exists(p) for p in sentinels):
        with open(stamp_file) as fh:
            old = fh.read().strip()
        with open(os.path.join(work, "sentinels")) as fh:
            extra = [l.rstrip("\n") for l in fh if l.strip()]
        if old == digest and all(os.path.exists(p) for p in extra):
            log("up to date")
            return 0
    if os.path.exists(stamp_file):
        os.remove(stamp_file)

    log("extracting classes of %d AARs" % len(aars))
    extract_classes(aars, out)

    log("copying library res")
    lib_res = []
    lib_root = os.path.join(work, "lib-res")
    shutil.rmtree(lib_root, ignore_errors=True)
    # Libraries with more symbols (the ones that depend on others) first: first -S wins.
    ordered = sorted((a for a in aars if a["has_res"] and not a["test"]),
                     key=lambda a: (-len((a["rtxt"] or "").splitlines()), a["file"]))
    for i, aar in enumerate(ordered):
        dest = os.path.join(lib_root, "%02d-%s" % (i, aar["package"]))
        if copy_library_res(aar, dest):
            lib_res.append(dest)

    fields = parse_r_java(APP_R_JAVA)
    public_dir = os.path.join(work, "public-res")
    shutil.rmtree(public_dir, ignore_errors=True)
    write_public_xml(fields, [APP_RES] + lib_res, public_dir)

    gen_java = os.path.join(work, "aapt-java")
    shutil.rmtree(gen_java, ignore_errors=True)
    os.makedirs(gen_java)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
           "--max-res-version", str(MAX_RES_VERSION), "-M", MANIFEST, "-S", APP_RES,
           "-S", public_dir]
    for d in lib_res:
        cmd += ["-S", d]
    if os.path.isdir(APP_ASSETS):
        cmd += ["-A", APP_ASSETS]
    cmd += ["-I", FRAMEWORK_RES, "-J", gen_java, "-F", ap_file, "--output-text-symbols", out]
    log("running aapt with %d res dirs" % (2 + len(lib_res)))
    if os.path.exists(ap_file):
        os.remove(ap_file)
    proc = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    if proc.returncode != 0:
        sys.stderr.write(proc.stdout)
        raise BuildError("aapt failed (exit %d)" % proc.returncode)
    if not os.path.exists(ap_file) or not os.path.exists(r_txt):
        raise BuildError("aapt wrote no resources.ap_ or R.txt")

    with open(r_txt, encoding="utf-8") as fh:
        ints, arrays = parse_r_txt(fh.read())
    n = check_app_r(fields, ints)
    log("aapt's R matches R.java for all %d fields" % n)

    restore_styleable_attrs(ints, arrays)
    shutil.rmtree(gen_r, ignore_errors=True)
    os.makedirs(gen_r)
    written = set()
    for aar in aars:
        if aar["test"] or not aar["rtxt"] or not aar["rtxt"].strip():
            continue
        if aar["package"] == APP_PACKAGE or aar["package"] in written:
            continue
        write_library_r(aar["package"], aar["rtxt"], ints, arrays, gen_r)
        written.add(aar["package"])
    log("wrote R classes for %d library packages" % len(written))

    os.makedirs(os.path.dirname(props), exist_ok=True)
    with open(props, "w", encoding="utf-8") as fh:
        fh.write("android_merged_manifest=%s\n" % os.path.abspath(MANIFEST))
        fh.write("android_resource_apk=%s\n" % ap_file)
        fh.write("android_custom_package=%s\n" % APP_PACKAGE)

    # One class file per extracted jar, to notice a cleaned classes dir on the next run.
    extra = []
    for aar in aars:
        with zipfile.ZipFile(aar["path"]) as zf:
            if "classes.jar" in zf.namelist():
                with zipfile.ZipFile(io.BytesIO(zf.read("classes.jar"))) as jar:
                    first = next((i.filename for i in jar.infolist()
                                  if i.filename.endswith(".class")), None)
                if first:
                    extra.append(os.path.join(out, "test-classes" if aar["test"] else "classes", first))
    extra += [os.path.join(gen_r, *p.split("."), "R.java") for p in sorted(written)]
    with open(os.path.join(work, "sentinels"), "w") as fh:
        fh.write("\n".join(extra) + "\n")
    with open(stamp_file, "w") as fh:
        fh.write(digest + "\n")
    log("done: %s" % ap_file)
    return 0


if __name__ == "__main__":
    try:
        sys.exit(main())
    except BuildError as e:
        sys.stderr.write("[resources] error: %s\n" % e)
        sys.exit(1)
