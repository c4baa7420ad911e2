/*
 * Describes a single answer to a questionnaire session as a Gson request body, with the
 * annotations fixing each JSON key; freeText and choiceIds default to null when not supplied.
 */
package api.request

import com.google.gson.annotations.SerializedName

data class AnswerRequest(
    @SerializedName("accessToken") val accessToken: String,
    @SerializedName("questionID") val questionId: Int,
    @SerializedName("questionnaireSessionID") val questionnaireSessionId: Int,
    @SerializedName("freeText") val freeText: String? = null,
    @SerializedName("choiceIDs") val choiceIds: List<Int>? = null,
) {

    /**
     * Labels fields with their JSON key names, such as questionID, not property names.
     */
    override fun toString(): String {
        return "AnswerRequest(accessToken=$accessToken, questionID=$questionId, " +
               "questionnaireSessionID=$questionnaireSessionId, freeText=$freeText, " +
               "choiceIDs=$choiceIds)"
    }
}
