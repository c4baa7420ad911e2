package questionnaire.answer

import com.google.gson.annotations.SerializedName

/**
 * A questionnaire answer.
 *
 * @property questionId
 * ID of the answered question.
 * @property freeText
 * Free text of the answer, if any.
 * @property choiceIds
 * Chosen choice IDs, if any.
 */
data class Answer(
    @SerializedName("questionID") val questionId: Int,
    @SerializedName("freeText") val freeText: String?,
    @SerializedName("choiceIDs") val choiceIds: List<Int>?,
) {

    /**
     * Labels use the serialized JSON key names rather than the Kotlin property names.
     */
    override fun toString(): String {
        return "Answer(questionID=$questionId, freeText=$freeText, choiceIDs=$choiceIds)"
    }
}
