package com.solnetor.simregistration_bel;

import org.json.JSONObject;

/**
 * Answer of an ApiRequest call, delivered on the main thread.
 */
public interface ApiResponse {

    void HandleResponse(int operationId, JSONObject response);

    void ErrorResponse(int operationId, String errorMessage);
}
