#!/usr/bin/env python3
"""Resource step of the Maven build (generate-sources).

Links src/main/res over every AAR's res/ with Debian's aapt1 into target/aapt/app.apk, keeping the ids of the
app's R.java, unpacks the AARs' classes into target/classes, compiles one aapt-generated R (private package)
plus tiny per-library R classes extending it, and writes Robolectric's test_config.properties.
"""
import hashlib
import os
import re
import shutil
import struct
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
WORK = os.path.join(TARGET, 'aapt')
CLASSES = os.path.join(TARGET, 'classes')
RES = os.path.join(ROOT, 'src/main/res')
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
ASSETS = os.path.join(ROOT, 'src/main/assets')
APP_R = os.path.join(ROOT, 'src/main/java/com/zenvifen/app/R.java')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APK = os.path.join(WORK, 'app.apk')
R_PKG = 'zenvifen.aapt'  # private package of the one aapt-generated R


def run(*cmd):
    subprocess.run(cmd, check=True)


def inputs_digest(aars):
    h = hashlib.sha1()
    files = [os.path.abspath(__file__), MANIFEST, APP_R] + aars
    for d, _, names in list(os.walk(RES)) + list(os.walk(ASSETS)):
        files += [os.path.join(d, n) for n in names]
    for f in sorted(files):
        st = os.stat(f) if os.path.exists(f) else None
        h.update(('%s %s %s\n' % (f, st and st.st_size, st and st.st_mtime_ns)).encode())
    return h.hexdigest()


# ---- aapt1 rewrites of resource XML ----

def collect_macros(aar_zips):
    macros = {}
    for z in aar_zips:
        for n in z.namelist():
            if n.startswith('res/values') and n.endswith('.xml'):
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(n).decode('utf-8')):
                    macros[m.group(1)] = m.group(2)
    return macros


def rewrite(text, macros):
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    for _ in range(5):
        text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    text = re.sub(r'<id(\s+name=)', r'<item type="id"\1', text)
    text = re.sub(r'<attr\b[^>]*name="android:[^"]*"[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
    text = re.sub(r'<dimen(\s+name="[^"]+">[^<]*%)</dimen>', r'<item type="dimen"\1</item>', text)
    return text.replace('"@id/', '"@+id/')


def copy_res(files, dest, macros):
    """files: iterable of (relative path under res/, bytes)."""
    for rel, data in files:
        out = os.path.join(dest, rel)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        if rel.endswith('.xml'):
            data = rewrite(data.decode('utf-8'), macros).encode('utf-8')
        with open(out, 'wb') as f:
            f.write(data)


# ---- ids from R.java ----

def app_r_fields():
    fields, cls = [], None
    for line in open(APP_R, encoding='utf-8'):
        m = re.search(r'class (\w+)\s*\{', line)
        if m and m.group(1) != 'R':
            cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
        if m:
            fields.append((cls, m.group(1), int(m.group(2), 16)))
    return fields


def res_names(res_dir):
    """type -> {field-form name: resource name} for what res_dir holds."""
    names = {}
    for d in os.listdir(res_dir) if os.path.isdir(res_dir) else []:
        typ = d.split('-')[0]
        for fn in os.listdir(os.path.join(res_dir, d)):
            path = os.path.join(res_dir, d, fn)
            if typ != 'values':
                names.setdefault(typ, {})[fn.split('.')[0]] = fn.split('.')[0]
                continue
            for m in re.finditer(r'<([\w-]+)\b([^>]*?)\bname="([^"]+)"', open(path, encoding='utf-8').read()):
                tag, attrs, name = m.groups()
                t = re.search(r'type="(\w+)"', attrs)
                typ2 = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': 'styleable'}.get(
                    tag, t.group(1) if tag == 'item' and t else tag)
                if tag not in ('item', 'attr', 'enum', 'flag') or t:
                    names.setdefault(typ2, {})[name.replace('.', '_')] = name
    return names


def public_xml(fields, names):
    lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
    anim_pinned, missing = False, []
    for typ, field, rid in fields:
        if typ == 'id':
            lines.append('  <item type="id" name="%s"/>' % field)
            name = field
        elif field in names.get(typ, {}):
            name = names[typ][field]
        else:
            missing.append('%s.%s' % (typ, field))
            continue
        if typ == 'anim':
            rid = (rid & 0xff00ffff) | 0x00020000  # anim at type 2 until the swap
            anim_pinned = True
        lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (typ, name, rid))
    lines.append('</resources>')
    if missing:
        print('resources: R.java names the res lacks (%d): %s' % (len(missing), ' '.join(missing)))
    return '\n'.join(lines) + '\n', anim_pinned


# ---- swap of types 1 and 2 in the linked apk ----

def sw(v):
    if v >> 16 in (0x7f01, 0x7f02):
        return v ^ 0x00030000
    return v


REF_TYPES = (1, 2, 7, 8)


def swap_value(b, off):
    """Res_value at off: size(2) res0(1) dataType(1) data(4)."""
    if b[off + 3] in REF_TYPES:
        struct.pack_into('<I', b, off + 4, sw(struct.unpack_from('<I', b, off + 4)[0]))


def swap_arsc(b):
    _, hsize, size = struct.unpack_from('<HHI', b, 0)
    off = hsize
    while off < size:
        ctype, chsize, csize = struct.unpack_from('<HHI', b, off)
        if ctype == 0x0200 and struct.unpack_from('<I', b, off + 8)[0] == 0x7f:
            swap_package(b, off, chsize, csize)
        off += csize


def swap_package(b, pkg, hsize, size):
    type_strings = pkg + struct.unpack_from('<I', b, pkg + 268)[0]
    n = struct.unpack_from('<I', b, type_strings + 8)[0]
    if n >= 2:  # swap the first two string offsets of the type-name pool
        o = type_strings + struct.unpack_from('<H', b, type_strings + 2)[0]
        a, c = struct.unpack_from('<II', b, o)
        struct.pack_into('<II', b, o, c, a)
    off = pkg + hsize
    while off < pkg + size:
        ctype, chsize, csize = struct.unpack_from('<HHI', b, off)
        if ctype in (0x0201, 0x0202) and b[off + 8] in (1, 2):
            b[off + 8] ^= 3
        if ctype == 0x0201:
            count, entries_start = struct.unpack_from('<II', b, off + 12)
            for i in range(count):
                eo = struct.unpack_from('<I', b, off + chsize + 4 * i)[0]
                if eo == 0xffffffff:
                    continue
                e = off + entries_start + eo
                esize, flags = struct.unpack_from('<HH', b, e)
                if flags & 1:  # map entry: parent, count, maps
                    struct.pack_into('<I', b, e + 8, sw(struct.unpack_from('<I', b, e + 8)[0]))
                    mcount = struct.unpack_from('<I', b, e + 12)[0]
                    m = e + esize
                    for _ in range(mcount):
                        struct.pack_into('<I', b, m, sw(struct.unpack_from('<I', b, m)[0]))
                        swap_value(b, m + 4)
                        m += 12
                else:
                    swap_value(b, e + esize)
        off += csize


def swap_xml(b):
    _, hsize, size = struct.unpack_from('<HHI', b, 0)
    off = hsize
    while off < size:
        ctype, chsize, csize = struct.unpack_from('<HHI', b, off)
        if ctype == 0x0180:
            for o in range(off + chsize, off + csize, 4):
                struct.pack_into('<I', b, o, sw(struct.unpack_from('<I', b, o)[0]))
        elif ctype == 0x0102:
            ext = off + chsize
            start, asize, count = struct.unpack_from('<HHH', b, ext + 8)
            for i in range(count):
                swap_value(b, ext + start + i * asize + 12)
        elif ctype == 0x0104:
            swap_value(b, off + chsize + 4)
        off += csize


def swap_apk(path):
    tmp = path + '.tmp'
    with zipfile.ZipFile(path) as zin, zipfile.ZipFile(tmp, 'w') as zout:
        for info in zin.infolist():
            data = zin.read(info.filename)
            if info.filename == 'resources.arsc':
                data = bytearray(data)
                swap_arsc(data)
            elif info.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                data = bytearray(data)
                swap_xml(data)
            zout.writestr(info, bytes(data))
    os.replace(tmp, path)


def swap_r_source(text):
    return re.sub(r'0x7f0([12])([0-9a-f]{4})', lambda m: '0x7f0%d%s' % (3 - int(m.group(1)), m.group(2)), text)


# ---- main ----

def main():
    aars = [p for p in open(os.path.join(TARGET, 'aars.txt')).read().strip().split(os.pathsep) if p]
    stamp = os.path.join(WORK, 'stamp')
    digest = inputs_digest(aars)
    props = os.path.join(TARGET, 'test-classes/com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(props), exist_ok=True)
    with open(props, 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\n' % (APK, MANIFEST))
    if os.path.exists(stamp) and open(stamp).read() == digest and os.path.exists(APK):
        print('resources: up to date')
        return
    shutil.rmtree(WORK, ignore_errors=True)
    os.makedirs(CLASSES, exist_ok=True)
    zips = [zipfile.ZipFile(a) for a in aars]
    macros = collect_macros(zips)

    lib_dirs, lib_packages = [], []
    for i, z in enumerate(zips):
        names = z.namelist()
        for n in names:  # classes.jar and libs/*.jar into target/classes
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                jar = os.path.join(WORK, 'jar.tmp')
                os.makedirs(WORK, exist_ok=True)
                with open(jar, 'wb') as f:
                    f.write(z.read(n))
                with zipfile.ZipFile(jar) as j:
                    j.extractall(CLASSES, [m for m in j.namelist() if m != 'META-INF/MANIFEST.MF'])
        res = [(n[4:], z.read(n)) for n in names if n.startswith('res/') and not n.endswith('/')]
        if res:
            d = os.path.join(WORK, 'lib%02d' % i)
            copy_res(res, d, macros)
            lib_dirs.append(d)
            lib_packages.append(re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1))

    app_res = os.path.join(WORK, 'app')
    copy_res(((os.path.relpath(os.path.join(d, n), RES), open(os.path.join(d, n), 'rb').read())
              for d, _, ns in os.walk(RES) for n in ns), app_res, macros)
    public, anim_pinned = public_xml(app_r_fields(), res_names(app_res))
    os.makedirs(os.path.join(app_res, 'values'), exist_ok=True)
    with open(os.path.join(app_res, 'values', 'zz_public.xml'), 'w') as f:
        f.write(public)

    # android:lStar (API 31) is missing from the API 29 framework-res: a tiny extra "android" package
    lstar = os.path.join(WORK, 'lstar')
    os.makedirs(os.path.join(lstar, 'res/values'))
    with open(os.path.join(lstar, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(lstar, 'res/values/lstar.xml'), 'w') as f:
        f.write('<resources><attr name="lStar" format="float"/>'
                '<public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    run('aapt', 'package', '-f', '-x', '-M', os.path.join(lstar, 'AndroidManifest.xml'),
        '-S', os.path.join(lstar, 'res'), '-I', FRAMEWORK, '-F', os.path.join(WORK, 'lstar.apk'))

    gen = os.path.join(WORK, 'gen')
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--max-res-version', '29',
           '-I', FRAMEWORK, '-I', os.path.join(WORK, 'lstar.apk'), '-M', MANIFEST,
           '--custom-package', R_PKG, '-F', APK, '-J', gen, '-S', app_res]
    for d in lib_dirs:
        cmd += ['-S', d]
    if os.path.isdir(ASSETS):
        cmd += ['-A', ASSETS]
    run(*cmd)

    r_path = os.path.join(gen, R_PKG.replace('.', '/'), 'R.java')
    text = open(r_path, encoding='utf-8').read()
    if anim_pinned:
        swap_apk(APK)
        text = swap_r_source(text)
    text = text.replace('public static final class', 'public static class')
    with open(r_path, 'w', encoding='utf-8') as f:
        f.write(text)
    types = re.findall(r'public static class (\w+)', text)
    sources = [r_path]
    for pkg in sorted(set(lib_packages)):
        path = os.path.join(gen, pkg.replace('.', '/'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'w') as f:
            f.write('package %s;\npublic final class R {\n%s}\n' % (pkg, ''.join(
                '  public static final class %s extends %s.R.%s {}\n' % (t, R_PKG, t) for t in types)))
        sources.append(path)
    run('javac', '-nowarn', '-encoding', 'UTF-8', '--release', '8', '-d', CLASSES, *sources)

    with open(stamp, 'w') as f:
        f.write(digest)
    print('resources: linked %s (%d library res dirs)' % (APK, len(lib_dirs)))


if __name__ == '__main__':
    sys.exit(main())
