package com.fentalin.callbacks;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.a0.j;
import retrofit2.a0.m;
import retrofit2.a0.o;
import retrofit2.a0.v;

public interface UploadService {
    @j
    @m
    Call<ResponseBody> uploadDocument(
    @o("description") RequestBody description,
    @o ArrayList<MultipartBody.Part> fileBundle,
    @v String url
    );
}
