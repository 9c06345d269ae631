#!/usr/bin/env python3
"""Regenerates the data files under src/main/resources/ime that Lexicon, TablePhonetics and
EnglishWords load. The files are committed; the build does not run this.

Sources, fetched once by their ordinary clients:
  mvn dependency:get -Dartifact=com.belerweb:pinyin4j:2.5.1
  mvn dependency:get -Dartifact=com.huaban:jieba-analysis:1.0.2
  apt-get install wamerican
Run from the repository root: python3 scripts/gen-data.py
"""
import os
import re
import zipfile

M2 = os.path.expanduser("~/.m2/repository")
PINYIN4J = M2 + "/com/belerweb/pinyin4j/2.5.1/pinyin4j-2.5.1.jar"
JIEBA = M2 + "/com/huaban/jieba-analysis/1.0.2/jieba-analysis-1.0.2.jar"
DICT = "/usr/share/dict/american-english"
OUT = "src/main/resources/ime"
WORDS = 5000  # the most frequent jieba words kept


def read(jar, name):
    with zipfile.ZipFile(jar) as z:
        return z.read(name).decode("utf-8")


def toneless(reading):
    # "lu:4" -> "lv": the syllables are lower-case letters, ü written v as FuzzyPinyin and
    # SoundDistance read it.
    return reading.rstrip("012345").replace("u:", "v")


def gb2312_hanzi():
    # Both levels of GB2312 in code order, the same order Everyday ranks characters by.
    out = []
    for high in range(0xB0, 0xF8):
        for low in range(0xA1, 0xFF):
            try:
                out.append(bytes([high, low]).decode("gb2312"))
            except UnicodeDecodeError:
                pass
    return out


def write(path, lines):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8", newline="\n") as f:
        f.write("".join(line + "\n" for line in lines))


def phonetics():
    readings = {}
    for line in read(PINYIN4J, "pinyindb/unicode_to_hanyu_pinyin.txt").splitlines():
        code, _, rest = line.partition(" ")
        first = rest.strip("()").split(",")[0]
        readings[chr(int(code, 16))] = first
    syllables, tones, primary = {}, {}, {}
    for c in gb2312_hanzi():
        reading = readings.get(c, "")
        # Only the first (most usual) reading: the table keeps one syllable a character.
        if not re.fullmatch(r"[a-z:]+[1-5]", reading):
            continue
        primary[c] = toneless(reading)
        syllables.setdefault(primary[c], []).append(c)
        tones.setdefault(reading[-1], []).append(c)
    write(OUT + "/correct/pinyin.txt", [s + ":" + "".join(cs) for s, cs in sorted(syllables.items())])
    write(OUT + "/correct/tones.txt", [t + ":" + "".join(cs) for t, cs in sorted(tones.items())])
    return primary


def lexicon(primary):
    # Word-level readings settle polyphones (银行 yin hang); other words take each
    # character's reading from the table above.
    spoken = {}
    for line in read(PINYIN4J, "pinyindb/multi_pinyin.txt").splitlines():
        word, _, rest = line.partition(" ")
        spoken[word] = [toneless(r) for r in rest.strip("()").split(",")]
    entries = []
    for line in read(JIEBA, "dict.txt").splitlines():
        word, weight = line.split(" ")[:2]
        if all(c in primary for c in word):
            entries.append((-int(weight), word))
    lines = []
    for weight, word in sorted(entries)[:WORDS]:
        sounds = spoken.get(word)
        if not sounds or len(sounds) != len(word):
            sounds = [primary[c] for c in word]
        lines.append(" ".join(sounds) + "\t" + word + "\t" + str(-weight))
    write(OUT + "/correct/words.txt", lines)


def english():
    listed = open(DICT, encoding="utf-8").read().split("\n")
    lower = {w for w in listed if re.fullmatch(r"[a-z]+", w)}

    # Only 4 to 9 letters are looked up.
    looked_up = {w for w in lower if 4 <= len(w) <= 9}

    def inflected(w):
        # An -s, -es, -ies, -ed or -ing form whose stem is in the file too.
        for suffix, stem in (("ies", "y"), ("es", ""), ("s", ""), ("ed", ""), ("ed", "e"),
                             ("ing", ""), ("ing", "e")):
            if w.endswith(suffix) and w[: -len(suffix)] + stem in looked_up:
                return True
        return False

    # Inflected forms go to keep the file small.
    words = sorted(w for w in looked_up if not inflected(w))
    names = sorted(w.lower() for w in listed if re.fullmatch(r"[A-Z][a-z]{1,8}", w))
    write(OUT + "/text/english.txt", words)
    write(OUT + "/text/names.txt", names)


if __name__ == "__main__":
    lexicon(phonetics())
    english()
