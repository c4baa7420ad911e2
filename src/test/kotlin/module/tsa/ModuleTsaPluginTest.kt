/*
 * Exercises the module_tsa channel end to end against a StudyServer, and calls ApiClient directly
 * for paths the channel cannot finish here. The tsa helper adds the app credentials to every call,
 * ok asserts success and gives the value, json parses a string value, and ids collects the id of
 * each element of a JSON array fetched with alice's token. JUnit builds a new instance per test,
 * so each test gets its own server, engine and lazily made login for alice.
 */
package module.tsa

import api.request.ReminderSettings
import app.garlerex.GarlerexClient
import com.garlerex.connector.sdk.model.user.Gender
import com.garlerex.connector.sdk.model.user.UserProfile
import com.garlerex.connector.sdk.util.ConnectivityChecker
import com.google.gson.JsonParser
import host.Reply
import host.call
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.api.ApiClient
import server.StudyServer

/** The module_tsa channel through ModuleTsaPlugin, GarlerexClient, ApiClient and Connection against the study server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ModuleTsaPluginTest {
    /**
     * Field initialisers run top to bottom, so the property is already set when the engine and
     * ApiClient below are created.
     */
    private val server = StudyServer.start(0).also { System.setProperty("garlerex.baseUrl", it.baseUrl()) }
    private val context = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(context).also { GeneratedPluginRegistrant.registerWith(it) }
    private val api = ApiClient(context)
    /**
     * Lazy, so tests that never use alice's token make no login request.
     */
    private val alice by lazy { api.login("alice", "1234", APP, SECRET).data!! }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("garlerex.baseUrl")
    }

    private fun tsa(method: String, vararg args: Pair<String, Any?>): Reply =
        engine.call("module_tsa", method, mapOf("appId" to APP, "appSecret" to SECRET, *args))!!

    private fun ok(method: String, vararg args: Pair<String, Any?>): Any? =
        tsa(method, *args).also { assertEquals(it.message, "success", it.kind) }.value

    private fun json(method: String, vararg args: Pair<String, Any?>) = JsonParser.parseString(ok(method, *args) as String)

    private fun ids(method: String) = json(method, "accessToken" to alice).asJsonArray.map { it.asJsonObject["id"].asInt }

    @Test
    fun accountLoginAndRegisterAtTheServer() {
        // The plug-in's login/register store the session in CredentialStore after this answer; that stops on hidden data.
        val token = api.register("carol", "2468", APP, SECRET).data!!
        assertEquals("carol", server.userOf(token))
        // A new login gives a token other than the one from registration.
        assertNotEquals(token, api.login("carol", "2468", APP, SECRET).data)
        assertEquals(401, api.login("alice", "1234", APP, "wrong").error!!.errorCode)
        val refused = api.login("carol", "1111", APP, SECRET).error!!
        // A wrong password gives LOGIN_FAILED with HTTP 403, while a wrong app secret gives 401
        // and a taken user name 409.
        assertEquals(ApiClient.ApiConstants.ErrorCode.LOGIN_FAILED.code to 403, refused.code to refused.errorCode)
        assertEquals(409, api.register("alice", "1", APP, SECRET).error!!.errorCode)
    }

    @Test
    fun pinIsKeptLocallyAndConfirmedByTheServer() {
        assertEquals(true, ok("setPin", "pin" to "8642"))
        assertEquals("8642", ok("getPin"))
        assertEquals(true, ok("uploadPin", "pin" to "8642", "accessToken" to alice))
        assertEquals(true, ok("confirmPin", "pin" to "8642", "accessToken" to alice))
        // HTTP 400 (a PIN that does not match) is the answer false, not an error
        assertEquals(false, ok("confirmPin", "pin" to "1234", "accessToken" to alice))
        // A missing pin is refused by the plugin with this message.
        assertEquals("argument 'pin' missing", tsa("uploadPin", "accessToken" to alice).message)
        val other = tsa("confirmPin", "pin" to "8642", "accessToken" to "unknown")
        // An unknown token gives code 90311, with the HTTP status 401 in the details map under
        // httpCode.
        assertEquals("90311" to 401, other.code to (other.details as Map<*, *>)["httpCode"])
    }

    @Test
    fun pseudonymIsKeptLocally() {
        // Null before any pseudonym is set.
        assertNull(ok("getPseudonym"))
        assertEquals(true, ok("setPseudonym", "pseudonym" to "blue-heron"))
        assertEquals("blue-heron", ok("getPseudonym"))
        // Even a locally kept value needs both app credentials; without appSecret the call fails.
        assertEquals("Empty credentials", engine.call("module_tsa", "getPseudonym", mapOf("appId" to APP))!!.code)
    }

    @Test
    fun imprintAndAppPrivacyAcceptance() {
        assertEquals("Study Lab", json("getPartnerImprint").asJsonObject["name"].asString)
        assertEquals(2, json("getPartnerPrivacy").asJsonObject["version"].asInt)
        // HTTP 420 (not yet accepted) is the answer false
        assertEquals(false, ok("getPrivacyPolicyAcceptance", "accessToken" to alice))
        // Accepting records the version 2 that getPartnerPrivacy reported.
        assertEquals(2, json("acceptPartnerPrivacy", "accessToken" to alice).asJsonObject["acceptedVersion"].asInt)
        assertEquals(true, ok("getPrivacyPolicyAcceptance", "accessToken" to alice))
        // An unknown token is an error with code 90412, unlike the not-yet-accepted answer false.
        assertEquals("90412", tsa("getPrivacyPolicyAcceptance", "accessToken" to "unknown").code)
    }

    @Test
    fun studiesJoinedByTheirPrivacyPolicyAndLeft() {
        assertEquals(listOf(1), ids("getUserStudies"))
        assertEquals("Mood diary", json("getStudy", "studyId" to 2).asJsonObject["name"].asString)
        assertTrue(json("getStudyPrivacy", "studyId" to 2).asJsonObject["text"].asString.startsWith("Mood study"))
        // Accepting study 2's privacy policy makes alice a member of it.
        ok("acceptStudyPrivacy", "studyId" to 2, "accessToken" to alice)
        assertEquals(listOf(1, 2), ids("getUserStudies"))
        ok("leaveStudy", "studyId" to 1, "accessToken" to alice)
        assertEquals(listOf(2), ids("getUserStudies"))
        // Leaving a study she already left gives 90521; an unknown study id gives 90511 below.
        assertEquals("90521", tsa("leaveStudy", "studyId" to 1, "accessToken" to alice).code)
        assertEquals("90511", tsa("getStudy", "studyId" to 9).code)
    }

    @Test
    fun questionnairesAndSessions() {
        assertEquals(3, json("getQuestionnaire", "questionnaireId" to 10).asJsonObject["questions"].asJsonArray.size())
        assertEquals(listOf(10), ids("getActiveQuestionnaires"))
        assertEquals(listOf(11), ids("getUpcomingQuestionnaires"))
        val first = ok("createQuestionnaireSession", "accessToken" to alice, "studyId" to 1, "questionnaireId" to 10)
        val second = ok("createQuestionnaireSession", "accessToken" to alice, "studyId" to 1, "questionnaireId" to 10)
        // Each create gives a new session, even for the same study and questionnaire.
        assertNotEquals(first, second)
        // study 2 is not one of alice's studies
        assertEquals("90641", tsa("createQuestionnaireSession", "accessToken" to alice, "studyId" to 2, "questionnaireId" to 20).code)
        val stats = json("getQuestionnairesStats", "accessToken" to alice).asJsonObject
        // alice has one active and one upcoming questionnaire, 2 in total, none completed.
        assertEquals(listOf(2, 0, 1, 1), listOf("total", "completed", "active", "upcoming").map { stats[it].asInt })
    }

    @Test
    fun answersSingleMultipleAndOfflineCompleteASession() {
        // The session id comes back as a string, so it is turned into an Int for the answer calls.
        val session = (ok("createQuestionnaireSession", "accessToken" to alice, "studyId" to 1, "questionnaireId" to 10) as String).toInt()
        val base = arrayOf("accessToken" to alice, "questionnaireSessionId" to session)
        ok("answerSingle", *base, "questionId" to 100, "answer" to 2)
        ok("answerMultiple", *base, "questionId" to 101, "answers" to listOf(4, 6))
        // Two answers do not finish questionnaire 10; it stays active until answerOffline
        // completes it.
        assertEquals(listOf(10), ids("getActiveQuestionnaires"))
        val done = json("answerOffline", *base, "answers" to listOf(
            mapOf("questionId" to 101, "choiceIds" to listOf(5)), mapOf("questionId" to 102, "freeText" to "slept well"))).asJsonObject
        assertEquals(true, done["completed"].asBoolean)
        // The offline choice 5 replaces the earlier 4 and 6 for question 101, and the server keys
        // the choices as choiceIDs.
        assertEquals(listOf(5), done["answers"].asJsonObject["101"].asJsonObject["choiceIDs"].asJsonArray.map { it.asInt })
        assertEquals(emptyList<Int>(), ids("getActiveQuestionnaires"))
        // Three answers, one each for questions 100, 101 and 102, since the later answer to 101
        // replaced the earlier one.
        assertEquals(3, json("getQuestionnairesStats", "accessToken" to alice).asJsonObject["answers"].asInt)
        assertEquals("Neither freeText nor choiceId set", tsa("answerSingle", *base, "questionId" to 100).message)
    }

    @Test
    fun freeTextTakesPrecedenceOverTheChoice() {
        val session = (ok("createQuestionnaireSession", "accessToken" to alice, "studyId" to 1, "questionnaireId" to 10) as String).toInt()
        val base = arrayOf("accessToken" to alice, "questionnaireSessionId" to session)
        // Both text and choice are sent; question 102 accepts the text.
        ok("answerSingle", *base, "questionId" to 102, "freeText" to "tired", "answer" to 2)
        // question 100 takes a choice, so the text that wins is refused by the server
        assertEquals("90701", tsa("answerSingle", *base, "questionId" to 100, "freeText" to "tired", "answer" to 2).code)
        // no text and no choices: refused by the client, no request
        assertEquals(90702, api.submitAnswer(alice, session, 101, APP, SECRET, null, emptyList()).error!!.code)
    }

    @Test
    fun userDataIsKeptAndUserInformationTravelsEncrypted() {
        // The plug-in reads the stored session from CredentialStore for these (hidden data); the requests run with a server token.
        assertEquals("-1", tsa("updateUserConfiguration", "answerTime" to "", "reminderTime" to "08:00", "timeZone" to "UTC").code)
        ConnectivityChecker.disabled = true // no session is stored then, so the configuration request fails
        try {
            assertEquals("error", tsa("getUserConfiguration").kind)
        } finally {
            ConnectivityChecker.disabled = false
        }
        // Gives alice one connected source with a fixed time for getUserInformation to report.
        server.connectedSources["alice"] = mutableMapOf("SAMSUNG_HEALTH" to "2026-12-01T10:00:00Z")
        assertEquals(true, api.updateUserInformation(alice, APP, SECRET, UserProfile(180, 72.5, "1990-04-01", "female", "10115")).data)
        // The second update changes only the weight; the nulls leave height, birthdate, gender and
        // postal code as the first set them.
        assertEquals(true, api.updateUserInformation(alice, APP, SECRET, UserProfile(null, 70.0, null, null)).data)
        server.tokens["al+ce/=="] = "alice" // a token with characters that a query reserves
        assertEquals("alice", api.getUserInformation("al+ce/==", APP, SECRET).data!!.single().partnerUserId)
        val info = api.getUserInformation(alice, APP, SECRET).data!!.single()
        assertEquals(listOf<Any?>(alice, "alice", 180, 70.0, "1990-04-01", Gender.FEMALE, "10115"),
            listOf(info.accessToken, info.partnerUserId, info.height, info.weight, info.birthdate, info.gender, info.postalCode))
        // The server's SAMSUNG_HEALTH entry arrives as data source 1 with its time unchanged.
        assertEquals(1 to "2026-12-01T10:00:00Z", info.connectedSources.single().let { it.dataSource to it.connectedAt })
        // 18:00 is still the server's value, since the plugin's update above failed.
        assertEquals("18:00", api.getUserConfiguration(alice, APP, SECRET).data!!.answerTime)
        assertEquals(true, api.updateUserConfiguration(alice, ReminderSettings("07:30", "08:00", "UTC"), APP, SECRET).data)
        assertEquals("07:30", api.getUserConfiguration(alice, APP, SECRET).data!!.answerTime)
        assertEquals(true, api.updateUserDevice(alice, "fcm-1", null, APP, SECRET).data)
        // With neither device value given, the client answers with code 90841.
        assertEquals(90841, api.updateUserDevice(alice, null, null, APP, SECRET).error!!.code)
    }

    @Test
    fun localCrypto() {
        val sealed = ok("encrypt", "content" to "secret note") as String
        assertNotEquals("secret note", sealed)
        assertEquals("secret note", ok("decrypt", "content" to sealed))
        // Text sealed by encrypt does not open as migration data and gives null, not an error.
        assertNull(ok("decryptMigrationData", "content" to sealed))
        val migrated = GarlerexClient(context, APP, SECRET).encryptWithKey("old data")!!
        assertEquals("old data", ok("decryptMigrationData", "content" to migrated))
        // Text that is not cipher text gives null rather than an error.
        assertNull(ok("decrypt", "content" to "not cipher text"))
    }

    companion object {
        const val APP = "study-app"
        const val SECRET = "study-secret"
    }
}
