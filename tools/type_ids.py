#!/usr/bin/env python3
# Build step after aapt. Debian's aapt always gives type id 1 to attr, even when the app has no
# attributes, so its drawable, mipmap and xml types come out as 2, 3 and 4 while R.java numbers
# them 1, 2 and 3. This moves an unused attr type to the end of the package's type list, renumbers
# the type chunks and the app references in the binary XML files, and writes the apk back.
# Usage: type_ids.py APK
import re, struct, sys, zipfile

def pool_strings(data, at):
    # ResStringPool: strings in index order, each with its length prefix and terminator.
    size, count, styles, flags, start = struct.unpack_from('<IIIII', data, at + 4)
    offsets = struct.unpack_from('<%dI' % count, data, at + 28)
    out = []
    for o in offsets:
        p = at + start + o
        if flags & 0x100:  # UTF-8: character count, then byte count, then bytes and a 0
            p += 2 if data[p] & 0x80 else 1
            n = ((data[p] & 0x7F) << 8 | data[p + 1]) if data[p] & 0x80 else data[p]
            end = p + (2 if data[p] & 0x80 else 1) + n + 1
        else:  # UTF-16: unit count (type names are short), then units and a 0
            end = p + 2 + 2 * struct.unpack_from('<H', data, p)[0] + 2
        out.append(data[at + start + o:end])
    return out, start

def fix(arsc):
    data = bytearray(arsc)
    package = 12 + struct.unpack_from('<I', data, 16)[0]
    type_strings = package + struct.unpack_from('<I', data, package + 12 + 256)[0]
    strings, start = pool_strings(data, type_strings)
    # aapt writes an empty type spec for attr; it is dropped, and any attr entry stops the step.
    chunk, end, empty = package + struct.unpack_from('<H', data, package + 2)[0], package + struct.unpack_from('<I', data, package + 4)[0], None
    while chunk < end:
        kind, size = struct.unpack_from('<H', data, chunk)[0], struct.unpack_from('<I', data, chunk + 4)[0]
        if kind == 0x0202 and data[chunk + 8] == 1 and struct.unpack_from('<I', data, chunk + 12)[0] == 0: empty = (chunk, size)
        elif kind in (0x0201, 0x0202) and data[chunk + 8] == 1: return arsc, {}
        chunk += size
    if not strings or strings[0] not in (b'\x04\x04attr\x00', b'\x04\x00a\x00t\x00t\x00r\x00\x00\x00'): return arsc, {}
    if empty:
        del data[empty[0]:empty[0] + empty[1]]; end -= empty[1]
        for at in (4, package + 4): struct.pack_into('<I', data, at, struct.unpack_from('<I', data, at)[0] - empty[1])
    order = strings[1:] + strings[:1]
    offset = 0
    for i, s in enumerate(order):
        struct.pack_into('<I', data, type_strings + 28 + 4 * i, offset); offset += len(s)
    data[type_strings + start:type_strings + start + offset] = b''.join(order)
    renumber = {old: old - 1 for old in range(2, len(strings) + 1)}
    chunk = package + struct.unpack_from('<H', data, package + 2)[0]
    while chunk < end:
        kind, size = struct.unpack_from('<H', data, chunk)[0], struct.unpack_from('<I', data, chunk + 4)[0]
        if kind in (0x0201, 0x0202): data[chunk + 8] = renumber[data[chunk + 8]]
        chunk += size
    return bytes(data), renumber

def references(xml, renumber):
    # A Res_value that refers to an app resource: size 8, res0 0, TYPE_REFERENCE, data 0x7fTTEEEE.
    return re.sub(rb'\x08\x00\x00\x01(..)([\x00-\xff])\x7f', lambda m: m.group(0)[:6] + bytes([renumber.get(m.group(2)[0], m.group(2)[0])]) + b'\x7f', xml, flags=re.S)

apk = sys.argv[1]
with zipfile.ZipFile(apk) as z: entries = [(i, z.read(i)) for i in z.infolist()]
arsc, renumber = fix(dict((i.filename, d) for i, d in entries)['resources.arsc'])
if renumber:
    with zipfile.ZipFile(apk, 'w') as z:
        for info, data in entries:
            if info.filename == 'resources.arsc': data = arsc
            elif info.filename.endswith('.xml') and (info.filename == 'AndroidManifest.xml' or info.filename.startswith('res/')): data = references(data, renumber)
            z.writestr(info, data)
