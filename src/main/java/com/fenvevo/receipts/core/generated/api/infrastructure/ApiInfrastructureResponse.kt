/*
 * Base for API responses, giving a response type, a status code and headers.
 */
package com.fenvevo.receipts.core.generated.api.infrastructure

abstract class ApiInfrastructureResponse<T: Any?>(val responseType : ResponseType) {

    abstract val statusCode : Int

    abstract val headers : Map<String, List<String>>

}
