// Stand-in for the MoEngage SDK's ApiResult: how an SDK request ended.
package com.moengage.core.rest;

public enum ApiResult {
    SUCCESS,
    SOMETHING_WENT_WRONG
}
