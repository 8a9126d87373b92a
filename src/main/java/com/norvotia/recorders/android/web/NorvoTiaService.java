/*
 * Declares the server's REST endpoints as a Retrofit interface, and Retrofit generates the
 * implementation at runtime. Each method returns the raw Response synchronously, so a call blocks
 * its thread and the caller must parse the body itself. Request bodies are TypedInput that the
 * caller has already serialized. Study invitations are fetched with platform and os fixed in the
 * path and an Accept header asking for response version 2.
 */
package com.norvotia.recorders.android.web;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

public interface NorvoTiaService {

  // 1. app_exceptions
  @POST("/api/app_exceptions")
  Response postAppException(@Body TypedInput body);

  // 2. participants
  @POST("/api/participants/signin.json")
  Response postSignIn(@Body TypedInput body);

  /**
   * Sign-up posts to the participants collection itself and, like sign-in, app exception reporting
   * and forgotten password, sends no token.
   */
  @POST("/api/participants.json")
  Response postSignUp(@Body TypedInput body);

  @GET("/api/participants/agreement")
  Response getParticipantAgreementInfo(@Query("auth_token") String auth_token);

  /**
   * Token validation sends email and token under bracketed participant keys, not the plain
   * auth_token parameter the authenticated calls use.
   */
  @GET("/api/participants/check_token")
  Response getIsTokenValid(@Query("participant[email]") String email,
      @Query("participant[auth_token]") String auth_token);

  @POST("/api/participants/forgot_password.json")
  Response postForgottenPasswordRequest(@Body TypedInput body);

  @POST("/api/participants/agree")
  Response postAgreeToParticipantAgreement(@Query("auth_token") String auth_token,
      @Body TypedInput body);

  /**
   * The path only names update_self, so which participant fields change is decided entirely by the
   * body the caller builds.
   */
  @PUT("/api/participants/update_self")
  Response putDeviceAdvertisingId(@Query("auth_token") String auth_token, @Body TypedInput body);

  // 3. study_invitations
  @GET("/api/study_invitations?platform=mobile&os=android")
  @Headers("Accept: application/json; version=2")
  Response getStudyInvitations(@Query("auth_token") String auth_token);

  // 4. studies
  @POST("/api/studies/{study_id}/results")
  Response postCreateStudyResult(@Query("auth_token") String auth_token,
      @Path("study_id") int study_id, @Body TypedInput body);

  @GET("/api/studies/{study_id}/results/{result_id}")
  Response getResultInfoForStudy(@Query("auth_token") String auth_token,
      @Path("study_id") int study_id, @Path("result_id") int result_id);

  // 5. results
  @POST("/api/results/{result_id}/tasks")
  Response postTaskCompletions(@Query("auth_token") String auth_token,
      @Path("result_id") int result_id, @Body TypedInput body);

  /**
   * Each of these four PUTs takes the result id in the path and a caller-built body, and nothing
   * here enforces an order among starting and finishing tasks or uploads.
   */
  @PUT("/api/results/{result_id}/finish_tasks")
  Response putFinishStudyTasks(@Query("auth_token") String auth_token,
      @Path("result_id") int result_id, @Body TypedInput body);

  @PUT("/api/results/{result_id}/finish_uploading")
  Response putFinishUploading(@Query("auth_token") String auth_token,
      @Path("result_id") int result_id, @Body TypedInput body);

  @PUT("/api/results/{result_id}/start_tasks")
  Response putStartStudyTasks(@Query("auth_token") String auth_token,
      @Path("result_id") int result_id, @Body TypedInput body);

  @PUT("/api/results/{result_id}/start_uploading")
  Response putStartUploading(@Query("auth_token") String auth_token,
      @Path("result_id") int result_id, @Body TypedInput body);

}
