package com.obmerio.hoodhood.services

import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class Transliterator {
    private var noCandidates = listOf("","","")
    suspend fun transliterate(word: String): List<String> {
        val base = System.getProperty("hoodhood.transliterator", "https://api.yamli.com")
        // No answer from the server, as when offline, counts as no transliteration.
        val response = try {
            URL("$base/transliterate.ashx?word=${URLEncoder.encode(word, "UTF-8")}&tool=api&account_id=YOUR_ACCOUNT_ID&prot=https&hostname=demo.example&path=yamli-api&build=5515").readText()
        } catch (e: IOException) {
            return noCandidates
        }

        val candidates = JSONObject(response).getString("r").split("|")
        // An empty "r" splits into one empty string, which means no candidates, so three blanks
        // are returned.
        if (candidates == listOf(""))
            return noCandidates
        // each candidate carries a two-character suffix that is dropped
        val candidatesList = candidates.map { it.substring(0, it.length - 2) }
        // The result always has exactly three entries, padded with blanks, in a list of its own for
        // each call, so lookups running at once never write into each other's result.
        val candidatesArray = mutableListOf("","","")
        for (i in candidatesArray.indices) {
            candidatesArray[i] = if(i < candidatesList.size) candidatesList[i] else ""
        }
        return candidatesArray
    }
}
