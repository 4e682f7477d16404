// Stand-in for the outside transliteration service that Transliterator asks: a small HTTP server on
// 127.0.0.1 that spells a chat-Arabic (Arabizi) word in Arabic letters. It is not the real service.
package com.obmerio.hoodhood.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TransliterationServer {
    // Pairs of Latin letters or digits and the Arabic letter that they stand for; two-letter ones first
    private static final String[] PAIRS = {"sh", "ش", "kh", "خ", "gh", "غ", "th", "ث", "dh", "ذ"};
    private static final String SINGLES = "2ء3ع5خ6ط7ح8ق9صbبtتjجdدrرzزsسfفqقkكlلmمnنhهwوyيaاeيiيoوuو";
    private static final String VOWELS = "aeiou";

    private final HttpServer server;

    public TransliterationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/transliterate.ashx", exchange -> {
            String word = "";
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                if (pair.startsWith("word=")) word = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
            // Each spelling carries a two-character suffix, as the real service's do
            List<String> answer = new ArrayList<>();
            for (String spelling : spellings(word)) answer.add(spelling + "/0");
            byte[] body = ("{\"r\":\"" + String.join("|", answer) + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Up to three different spellings: every vowel written; the vowels inside the word dropped;
     * and that one with a final a or ah written as ة.
     */
    private static Set<String> spellings(String word) {
        List<String> letters = new ArrayList<>();
        List<Character> sources = new ArrayList<>();
        String w = word.toLowerCase();
        for (int i = 0; i < w.length(); i++) {
            String letter = null;
            for (int p = 0; p < PAIRS.length && letter == null; p += 2) {
                if (w.startsWith(PAIRS[p], i)) {
                    letter = PAIRS[p + 1];
                    i++;
                }
            }
            int single = SINGLES.indexOf(w.charAt(i));
            if (letter == null && single >= 0 && single % 2 == 0) letter = SINGLES.substring(single + 1, single + 2);
            if (letter != null) {
                letters.add(letter);
                sources.add(w.charAt(i));
            }
        }
        Set<String> spellings = new LinkedHashSet<>();
        if (letters.isEmpty()) return spellings;
        int last = letters.size() - 1;
        spellings.add(String.join("", letters));
        spellings.add(withoutInnerVowels(letters, sources, letters.size()));
        int ending = w.endsWith("ah") && last > 0 && sources.get(last - 1) == 'a' ? last - 1
                : sources.get(last) == 'a' ? last : -1;
        if (ending > 0) spellings.add(withoutInnerVowels(letters, sources, ending) + "ة");
        return spellings;
    }

    private static String withoutInnerVowels(List<String> letters, List<Character> sources, int end) {
        StringBuilder spelling = new StringBuilder();
        for (int i = 0; i < end; i++) {
            boolean inner = i > 0 && i < letters.size() - 1;
            if (!(inner && VOWELS.indexOf(sources.get(i)) >= 0)) spelling.append(letters.get(i));
        }
        return spelling.toString();
    }
}
