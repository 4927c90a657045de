#!/usr/bin/env python3
"""Build step for AARs, which Maven cannot use: unzips each AAR's classes.jar and libs/*.jar
into a class output dir; for the main AARs it also runs aapt over the app's res and the AARs' res
(libraries' R.java + resources.ap_) and fails if aapt's ids for the app drift from R.java.
usage: aar.py main LIST CLASSES WORK BASEDIR | aar.py test LIST TEST_CLASSES WORK BASEDIR"""
import io, os, re, subprocess, sys, zipfile

mode, listfile, out, work, base = sys.argv[1:6]


def read(f):
    return [p for p in open(f).read().strip().split(os.pathsep) if p]


aars = read(listfile)
if mode == "test":  # test-only AARs; the main ones are already in target/classes
    aars = [a for a in aars if a not in read(os.path.join(work, "main.txt"))]


def unjar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as j:
        for n in j.namelist():
            if not n.endswith("/") and not n.endswith("module-info.class") and n != "META-INF/MANIFEST.MF":
                j.extract(n, out)


stamp = os.path.join(out, ".aars")
if not os.path.exists(stamp) or open(stamp).read() != "\n".join(aars):
    for a in aars:
        with zipfile.ZipFile(a) as z:
            for n in z.namelist():
                if n == "classes.jar" or n.startswith("libs/") and n.endswith(".jar"):
                    unjar(z.read(n))
    open(stamp, "w").write("\n".join(aars))

if mode == "test":
    cfg = os.path.join(out, "com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(cfg), exist_ok=True)
    with open(cfg, "w") as f:
        f.write("android_merged_manifest=%s/src/main/AndroidManifest.xml\n" % base)
        f.write("android_resource_apk=%s/resources.ap_\n" % work)
        f.write("android_custom_package=kr.alnotra.vpn\n")
    sys.exit(0)

# aapt 1 cannot read <id name=".."/> nor android:lStar (aapt2-only forms) in AAR resources
res_args, packages = ["-S", os.path.join(base, "src/main/res")], []
for i, a in enumerate(aars):
    with zipfile.ZipFile(a) as z:
        names = z.namelist()
        if "R.txt" in names and z.read("R.txt").strip():
            m = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml"))
            packages.append(m.group(1).decode())
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        if not res:
            continue
        d = os.path.join(work, "aar-res", "%02d" % i)
        for n in res:
            data = z.read(n)
            if n.endswith(".xml"):
                data = re.sub(rb"<id ([^>]*)/>", rb'<item type="id" \1/>', data)
                data = re.sub(rb'<attr name="android:lStar"\s*/>', b"", data)
                data = re.sub(rb'\s*android:lStar="[^"]*"', b"", data)
            p = os.path.join(d, n)
            os.makedirs(os.path.dirname(p), exist_ok=True)
            open(p, "wb").write(data)
        res_args += ["-S", os.path.join(d, "res")]

gen = os.path.join(work, "r")
os.makedirs(gen, exist_ok=True)
manifest = os.path.join(work, "AndroidManifest.xml")
# framework-res here is API 29, which has no foregroundServiceType="systemExempted"
open(manifest, "w").write(re.sub(r'\s*android:foregroundServiceType="[^"]*"', "",
                                 open(os.path.join(base, "src/main/AndroidManifest.xml")).read()))
cmd = ["aapt", "package", "-f", "-m", "-J", gen, "-F", os.path.join(work, "resources.ap_"),
       "-M", manifest, "-I", "/usr/share/android-framework-res/framework-res.apk",
       "--auto-add-overlay", "--non-constant-id", "--extra-packages", ":".join(packages)] + res_args
if os.path.isdir(os.path.join(base, "src/main/assets")):
    cmd += ["-A", os.path.join(base, "src/main/assets")]
subprocess.run(cmd, check=True)

# the app's R.java is hand-written; aapt's R for the app only checks that its ids did not move
own = os.path.join(gen, "kr/alnotra/vpn/R.java")
field = re.compile(r"class (\w+) \{|int (\w+) ?= ?(0x[0-9a-f]+|\d+);")
def ids(text):
    t, d = None, {}
    for m in field.finditer(text):
        if m.group(1):
            t = m.group(1)
        else:
            d[t + "." + m.group(2)] = int(m.group(3), 0)
    return d
want = ids(open(os.path.join(base, "src/main/java/kr/alnotra/vpn/R.java")).read())
got = ids(open(own).read())
os.remove(own)
bad = [k for k in want if got.get(k) != want[k]]
if bad:
    sys.exit("aapt ids differ from R.java: " + ", ".join("%s=%s" % (k, got.get(k)) for k in bad))
