/*
 * Groups several Answer objects under one access token and questionnaire session for a Gson
 * request body, with the annotations fixing each JSON key.
 */
package api.request

import com.google.gson.annotations.SerializedName
import questionnaire.answer.Answer

data class AnswersRequest(
    @SerializedName("accessToken") val accessToken: String,
    @SerializedName("questionnaireSessionID") val questionnaireSessionId: Int,
    @SerializedName("answers") val answers: List<Answer>,
) {

    override fun toString(): String {
        // Uses JSON key names as labels, and each answer prints through Answer's own toString.
        return "AnswersRequest(accessToken=$accessToken, questionnaireSessionID=$questionnaireSessionId, " +
               "answers=$answers)"
    }
}
