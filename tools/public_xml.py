#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml from the hand-written R.java.

R.java is the app's one R class: every resource that exists under src/main/res gets R.java's number
through public.xml (aapt then gives exactly that id); every R.id is declared in ids.xml.
Run it after adding or removing a resource: python3 tools/public_xml.py"""
import glob, os, re

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'src/main/res')
R_JAVA = os.path.join(ROOT, 'src/main/java/com/kk/zhubojie/R.java')

fields, kind = [], None
for line in open(R_JAVA, encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r'\s*public static final int (\w+) = (\d+);', line)
    if m and kind != 'styleable':
        fields.append((kind, m.group(1), int(m.group(2))))

defined = {}
for path in glob.glob(os.path.join(RES, 'values*/*.xml')):
    if os.path.basename(path) in ('public.xml', 'ids.xml'):
        continue
    text = open(path, encoding='utf-8').read()
    for tag, name in re.findall(r'<(string|color|dimen|style|attr|drawable|integer|bool|array|string-array|integer-array)\s[^>]*?name="([^"]+)"', text):
        kind = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
        defined[(kind, name.replace('.', '_'))] = name
    for name, kind in re.findall(r'<item\s+name="([^"]+)"\s+type="(\w+)"', text):
        defined[(kind, name)] = name
    for kind, name in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
        defined[(kind, name)] = name
for path in glob.glob(os.path.join(RES, '*-*/*')) + glob.glob(os.path.join(RES, '*/*')):
    folder = os.path.basename(os.path.dirname(path)).split('-')[0]
    if folder != 'values':
        defined[(folder, os.path.basename(path).split('.')[0])] = os.path.basename(path).split('.')[0]

public = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Written by tools/public_xml.py from R.java: do not edit. -->', '<resources>']
ids = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Written by tools/public_xml.py from R.java: do not edit. -->', '<resources>']
for kind, name, number in sorted(fields, key=lambda f: f[2]):
    if kind == 'id':
        ids.append(f'    <item type="id" name="{name}"/>')
    elif (kind, name) not in defined:
        continue
    public.append(f'    <public type="{kind}" name="{defined.get((kind, name), name)}" id="0x{number:08x}"/>')
for lines, file in ((public, 'public.xml'), (ids, 'ids.xml')):
    lines.append('</resources>')
    with open(os.path.join(RES, 'values', file), 'w', encoding='utf-8') as f:
        f.write('\n'.join(lines) + '\n')
