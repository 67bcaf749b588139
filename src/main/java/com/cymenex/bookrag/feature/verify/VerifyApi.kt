/*
 * Talks to the server's verify endpoints through ApiClient: listing, submitting and deleting
 * documents, listing one document's claims, and asking for a single claim to be checked. Each call
 * sends a method, a path and sometimes a JSON body, then parses the returned text. The private
 * document and claim parsers are shared by the list calls and the single-object calls, so both
 * kinds of reply map the same way.
 */
package com.cymenex.bookrag.feature.verify

import com.cymenex.bookrag.core.network.ApiClient
import com.cymenex.bookrag.feature.chat.objects
import org.json.JSONArray
import org.json.JSONObject

/** A text whose claims are checked against the library; [provenance] tells where the text came from. */
data class VerificationDocument(val id: Long, val filename: String, val provenance: String, val status: String)

data class CrossCheck(val agrees: Boolean)

/** [verdict] is the server's word: supported, partially_supported or unsupported. */
data class Verification(val verdict: String, val crossCheck: CrossCheck?)

data class Claim(val id: Long, val text: String, val verification: Verification?)

interface VerifyApi {
    suspend fun documents(): List<VerificationDocument>
    suspend fun submit(filename: String, provenance: String, text: String): VerificationDocument
    suspend fun claims(documentId: Long): List<Claim>
    suspend fun delete(documentId: Long)
    suspend fun check(claimId: Long): Claim
}

class HttpVerifyApi(private val client: ApiClient) : VerifyApi {
    override suspend fun documents() = JSONArray(client.call("GET", "/verify/documents")).objects().map(::document)

    override suspend fun submit(filename: String, provenance: String, text: String) = document(
        JSONObject(client.call("POST", "/verify/documents", JSONObject().put("filename", filename).put("provenance", provenance).put("text", text))),
    )

    override suspend fun claims(documentId: Long) = JSONArray(client.call("GET", "/verify/documents/$documentId/claims")).objects().map(::claim)

    override suspend fun delete(documentId: Long) {
        client.call("DELETE", "/verify/documents/$documentId")
    }

    /**
     * The reply is the claim as it stands after the check, parsed like any other claim; the view
     * model swaps it in for the old copy.
     */
    override suspend fun check(claimId: Long) = claim(JSONObject(client.call("POST", "/verify/claims/$claimId/check")))

    private fun document(o: JSONObject) =
        VerificationDocument(o.getLong("id"), o.getString("filename"), o.getString("provenance"), o.getString("status"))

    /**
     * A claim without a verification object is unchecked and gets a null verification, and a
     * verification without cross_check gets a null crossCheck; a missing id, text or verdict makes
     * getLong or getString throw, failing the whole call.
     */
    private fun claim(o: JSONObject) = Claim(
        o.getLong("id"),
        o.getString("text"),
        o.optJSONObject("verification")?.let { v ->
            Verification(v.getString("verdict"), v.optJSONObject("cross_check")?.let { CrossCheck(it.getBoolean("agrees")) })
        },
    )
}
