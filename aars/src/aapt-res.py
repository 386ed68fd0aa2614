#!/usr/bin/env python3
"""Copies the unzipped AARs' res/ dirs (target/aars/<artifact>/res) to target/aars-res/<artifact>/ in the
form Debian's old aapt reads, and writes the aapt arguments that feed them to a part's R:
target/aars-res/S.txt (-S dirs) and target/aars-res/packages.txt (:package:... for --extra-packages).
What the old aapt rejects, and what is done with it:
- <macro> (Material): each @macro/x is replaced by the macro's value and the macro dropped;
- <id name=.../>: written as <item type="id" .../>;
- <attr format=... name="android:x"/> in a styleable (ConstraintLayout): the format is dropped;
- @id/x naming an id first given further down a layout (Material): written @+id/x;
- a percent <dimen> (Material's m3_fab_corner_size): written as an <item type="dimen" format="fraction">;
- android:lStar (API 31, unknown to the framework-res.apk aapt links against) in core's ColorStateListItem:
  an attr of the app's own named android_lStar, which keeps R.styleable.ColorStateListItem_android_lStar
  (no XML sets it, so colours read the app's lStar as on Android before 12);
- Material's color-v31, values-v31 and values-v34 (dynamic colours from android:color/system_*, unknown
  to that framework-res.apk): left out, so the colours of values/ serve."""
import os, re, shutil, sys

src, dst = sys.argv[1], sys.argv[2]
DROP = {('material', 'color-v31'), ('material', 'values-v31'), ('material', 'values-v34')}

shutil.rmtree(dst, ignore_errors=True)
names = sorted(n for n in os.listdir(src) if os.path.isdir(os.path.join(src, n, 'res')) and os.listdir(os.path.join(src, n, 'res')))
for n in names:
    shutil.copytree(os.path.join(src, n, 'res'), os.path.join(dst, n),
                    ignore=lambda d, fs: [f for f in fs if (n, f) in DROP])

macros = {}
for dp, _, fs in os.walk(dst):
    for f in fs:
        if f.endswith('.xml') and os.path.basename(dp).startswith('values'):
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(dp, f), encoding='utf-8').read()):
                macros[m.group(1)] = m.group(2).strip()

def macro(m):
    v = macros[m.group(1)]
    while v.startswith('@macro/'):
        v = macros[v[len('@macro/'):]]
    return v

for dp, _, fs in os.walk(dst):
    for f in fs:
        if not f.endswith('.xml'):
            continue
        p = os.path.join(dp, f)
        t = o = open(p, encoding='utf-8').read()
        t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', t)
        t = re.sub(r'@macro/([A-Za-z0-9_.]+)', macro, t)
        t = t.replace('<id name=', '<item type="id" name=')
        t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
        t = t.replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')
        t = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', t)
        if os.path.basename(dp).startswith('layout'):
            t = t.replace('"@id/', '"@+id/')
        if t != o:
            open(p, 'w', encoding='utf-8').write(t)

packages = [re.search(r'package="([^"]+)"', open(os.path.join(src, n, 'AndroidManifest.xml'), encoding='utf-8').read()).group(1) for n in names]
open(os.path.join(dst, 'S.txt'), 'w').write(' '.join('-S ' + os.path.join(dst, n) for n in names) + '\n')
open(os.path.join(dst, 'packages.txt'), 'w').write(''.join(':' + p for p in packages) + '\n')
