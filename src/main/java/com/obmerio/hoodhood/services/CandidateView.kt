/*
 * Shows up to three suggestion strings in three text boxes and passes a tapped box's text to the
 * keyboard service. Taps only reach the service after setService has run. setSuggestions stores
 * the list and fills the boxes, and getBestSuggestion reads its first entry.
 */
package com.obmerio.hoodhood.services

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obmerio.hoodhood.R

class CandidateView(context: Context)
    : LinearLayout(context) {
    /**
     * Null until setService runs, so earlier taps do nothing.
     */
    private var service: HoodHoodKeyboard? = null
    private var suggestions: List<String>? = null
    private var candidateLayout = R.layout.layout_candidate

    init {
        View.inflate(context, candidateLayout, this)
        // Sends the box's current text, so tapping a blank box passes an empty string.
        findViewById<TextView>(R.id.first_prediction).setOnClickListener {
            service?.pickSuggestion((it as TextView).text.toString())
        }
        findViewById<TextView>(R.id.second_prediction).setOnClickListener {
            service?.pickSuggestion((it as TextView).text.toString())
        }
        findViewById<TextView>(R.id.third_prediction).setOnClickListener {
            service?.pickSuggestion((it as TextView).text.toString())
        }
    }

    fun setService(listener: HoodHoodKeyboard) {
        service = listener
    }

    fun setSuggestions(suggestions: List<String>) {
        clear()
        updatePredictions(suggestions)
        invalidate()
        requestLayout()
    }

    fun getSuggestions(): List<String>? {
        return suggestions
    }

    /**
     * Null until setSuggestions or clear has run, since suggestions starts as null.
     */
    fun getBestSuggestion(): String? = suggestions?.firstOrNull()

    /**
     * Only the stored list is emptied. The boxes keep their text until updatePredictions runs.
     */
    fun clear() {
        suggestions = emptyList()
        invalidate()
    }

    private fun updatePredictions(prediction: List<String>) {
        suggestions = prediction
        val first = findViewById<TextView>(R.id.first_prediction)
        val second = findViewById<TextView>(R.id.second_prediction)
        val third = findViewById<TextView>(R.id.third_prediction)

        val predictionBoxes = listOf<TextView>(first, second, third)
        for (i in predictionBoxes.indices) {
            // For example, two suggestions leave the third box blank. A fifth entry is stored but
            // not shown.
            predictionBoxes[i].text = if(prediction.size > i) prediction[i] else ""
        }
    }

}
