/*
 * Retrofit interface that posts a multipart request to a URL chosen by the caller, holding a
 * description part and a list of file parts, and returns the raw response body.
 */
package com.fentalin.callbacks;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

public interface UploadService {
    @Multipart
    @POST
    Call<ResponseBody> uploadDocument(
    @Part("description") RequestBody description,
    @Part ArrayList<MultipartBody.Part> fileBundle,
    @Url String url
    );
}
