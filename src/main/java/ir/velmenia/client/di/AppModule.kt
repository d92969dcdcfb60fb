package ir.velmenia.client.di

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import ir.velmenia.client.data.local.ClientDatabase
import ir.velmenia.client.data.local.ClientPortalDao
import ir.velmenia.client.data.local.ClientSessionStore
import ir.velmenia.client.data.remote.ClientPortalApi
import ir.velmenia.client.data.remote.StandaloneHomeApi
import javax.inject.Qualifier
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** The clinic server's Retrofit (authenticated `client/` calls). */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class RehabOsRetrofit

/** The public home-plan Retrofit (no session). */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class RehabHomeRetrofit

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * Both APIs live under one server. The system property lets a run or a test point the app at
     * another server without a code change; the default is the stub server on this machine.
     */
    private fun baseUrl(): String = System.getProperty("rehab.api.baseUrl", "http://127.0.0.1:8787/")

    @Provides
    @Singleton
    fun provideJson(): Json = Json { ignoreUnknownKeys = true }

    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): ClientDatabase =
        Room.databaseBuilder(context, ClientDatabase::class.java, "rehab_client.db")
            .fallbackToDestructiveMigration(dropAllTables = true)
            .build()

    @Provides
    fun providePortalDao(db: ClientDatabase): ClientPortalDao = db.portalDao()

    /** Adds the stored session token to each request, read at send time so sign-in takes effect at once. */
    @Provides
    @Singleton
    fun provideOkHttp(sessionStore: ClientSessionStore): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = sessionStore.token
                val req = if (token.isNullOrBlank()) chain.request()
                else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                chain.proceed(req)
            }
            .build()

    @Provides
    @Singleton
    @RehabOsRetrofit
    fun provideRehabOsRetrofit(client: OkHttpClient, json: Json): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl())
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

    @Provides
    @Singleton
    @RehabHomeRetrofit
    fun provideRehabHomeRetrofit(json: Json): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

    @Provides
    @Singleton
    fun provideClientPortalApi(@RehabOsRetrofit retrofit: Retrofit): ClientPortalApi =
        retrofit.create(ClientPortalApi::class.java)

    @Provides
    @Singleton
    fun provideStandaloneHomeApi(@RehabHomeRetrofit retrofit: Retrofit): StandaloneHomeApi =
        retrofit.create(StandaloneHomeApi::class.java)
}
