/*
 * Declares the HTTP endpoints as a Retrofit interface and builds one shared client for them. Each
 * call returns an RxJava2 Observable of a model parsed from JSON by Gson. getUrls reads a fixed
 * absolute address, while every other call takes its full address at call time.
 */
package ru.eldario.onlinerussia

import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url
import ru.eldario.onlinerussia.models.CheckDonate
import ru.eldario.onlinerussia.models.DefaultCfgs
import ru.eldario.onlinerussia.models.GetUpdate
import ru.eldario.onlinerussia.models.Help
import ru.eldario.onlinerussia.models.Server
import ru.eldario.onlinerussia.models.Urls

interface Api {

    /**
     * An absolute URL in the annotation replaces the base URL, so this is the only endpoint called
     * without an address argument.
     */
    @GET("http://data-host.example/CRMP/v1/data/urls.json")
    fun getUrls(): Observable<Urls>

    @GET
    fun getHelp(@Url url: String): Observable<List<Help>>

    @GET
    fun getUpdates(@Url url: String): Observable<GetUpdate>

    @GET
    fun getDefaultCfgs(@Url url: String): Observable<DefaultCfgs>

    @GET
    fun getServers(@Url url: String): Observable<List<Server>>

    @GET
    fun checkDonate(@Url url: String): Observable<CheckDonate>

    companion object {
        // Lazy's default synchronized mode builds the client once on first access, and every
        // caller shares it.
        val instance: Api by lazy {
            val clientBuilder = OkHttpClient.Builder()
            // All four timeouts are 120 seconds; callTimeout limits the whole call, including
            // redirects, not just one phase.
            clientBuilder
                .connectTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .callTimeout(120, TimeUnit.SECONDS)

            // Retrofit requires a base URL, but it only affects a relative @Url value.
            val baseUrl = "http://base-host.example"
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(clientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()

            retrofit.create(Api::class.java)
        }
    }

}
