package model

/** Dynamic questionnaire values uploaded in one request. */
class QuestionnaireData(val items: List<QuestionnaireItem>) {

    class QuestionnaireItem(val module: Int, val dynamicQuestionnaireValueType: Int, val value: String)
}
