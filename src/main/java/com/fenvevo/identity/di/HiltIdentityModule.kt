/*
 * Factory functions for objects the identity library builds itself: AppAuth's
 * AuthorizationService, a single Retrofit on the identity URL with Gson conversion, the two APIs
 * created from that Retrofit, and the task scheduler.
 */
package com.fenvevo.identity.di

import android.content.Context
import com.fenvevo.base.common.environment.EnvironmentHandler
import com.fenvevo.identity.auth.data.migration.LoginMigrationHintApi
import com.fenvevo.identity.helper.TaskScheduler
import com.fenvevo.identity.mfa.data.signing.KeySigningApi
import java.util.concurrent.Executors
import net.openid.appauth.AuthorizationService
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * What the identity library provides itself: AppAuth's service, the identity server's Retrofit
 * APIs and the refresh scheduler.
 */
internal interface HiltIdentityModule {

    companion object {

        fun provideAuthorizationService(context: Context): AuthorizationService = AuthorizationService(context)

        /**
         * Retrofit requires a base URL that ends in "/", as the default identity URL does.
         */
        fun provideIdentityRetrofit(client: OkHttpClient, environmentHandler: EnvironmentHandler): Retrofit =
            Retrofit.Builder()
                .baseUrl(environmentHandler.identityUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        fun provideLoginMigrationHintApi(retrofit: Retrofit): LoginMigrationHintApi =
            retrofit.create(LoginMigrationHintApi::class.java)

        /**
         * Both APIs come from the Retrofit passed in, so they share its base URL, client and
         * converter.
         */
        fun provideSigningApi(retrofit: Retrofit): KeySigningApi = retrofit.create(KeySigningApi::class.java)

        /**
         * The executor has a single thread, so scheduled tasks run one at a time.
         */
        fun provideTaskScheduler(): TaskScheduler = TaskScheduler(Executors.newSingleThreadScheduledExecutor())
    }
}
