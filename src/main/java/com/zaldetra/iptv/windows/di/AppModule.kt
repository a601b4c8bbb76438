package com.zaldetra.iptv.windows.di

import com.zaldetra.iptv.windows.data.repository.CredentialsManager
import com.zaldetra.iptv.windows.data.repository.FavoritesRepository
import com.zaldetra.iptv.windows.data.repository.LiveRepository
import com.zaldetra.iptv.windows.data.repository.MoviesRepository
import com.zaldetra.iptv.windows.data.repository.ProfileManager
import com.zaldetra.iptv.windows.data.repository.SeriesRepository
import com.zaldetra.iptv.windows.data.repository.SyncRepository
import com.zaldetra.iptv.windows.data.repository.WatchProgressRepository
import com.zaldetra.iptv.windows.network.CloudApiService
import com.zaldetra.iptv.windows.network.HttpClientFactory
import com.zaldetra.iptv.windows.network.LogManager
import com.zaldetra.iptv.windows.network.ServerManager
import com.zaldetra.iptv.windows.network.SessionManager
import com.zaldetra.iptv.windows.network.SyncApiService
import com.zaldetra.iptv.windows.network.WatchEventManager
import com.zaldetra.iptv.windows.network.XtreamApiService
import com.zaldetra.iptv.windows.player.VlcjPlayerManager
import okhttp3.OkHttpClient
import org.koin.dsl.module

/**
 * Koin dependency injection module for the Windows app.
 *
 * All definitions are singletons shared across the entire app lifecycle.
 */
val appModule = module {

    // ═══════════════════════════════════════════════════════════════════════
    // Network Layer
    // ═══════════════════════════════════════════════════════════════════════

    /** Single shared OkHttp client for the entire app; also initialises LogManager */
    single<OkHttpClient> {
        // Koin singles are created lazily, so LogManager is initialised only when something first
        // resolves OkHttpClient, not at module load. Code that logs before any network service is
        // created runs before this init.
        val client = HttpClientFactory.main()
        // Init runs once, because this block runs once per Koin context. It receives the same
        // client instance that every service below gets.
        LogManager.init(client)
        client
    }

    /** Core Xtream Codes API service */
    single<XtreamApiService> {
        // Each get() is resolved by the constructor parameter type. Every network service
        // therefore shares this single OkHttpClient instance.
        XtreamApiService(get())
    }

    /** Server manager */
    single<ServerManager> {
        ServerManager(get())
    }

    /** Cloud gateway API */
    single<CloudApiService> {
        CloudApiService(get())
    }

    /** Sync API */
    single<SyncApiService> {
        SyncApiService(get())
    }

    /** Watch event manager */
    single<WatchEventManager> {
        WatchEventManager(get())
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Data Layer
    // ═══════════════════════════════════════════════════════════════════════

    /** Credentials manager */
    single<CredentialsManager> {
        CredentialsManager()
    }

    /** Profile manager */
    single<ProfileManager> {
        // SyncRepository is declared further down. That is fine because dependencies are looked up
        // only when an instance is created, not in declaration order.
        ProfileManager(get(), get()) // CredentialsManager, SyncRepository
    }

    /** Live channel repository */
    single<LiveRepository> {
        LiveRepository(get(), get()) // XtreamApiService, CredentialsManager
    }

    /** Movies repository */
    single<MoviesRepository> {
        MoviesRepository(get(), get())
    }

    /** Series repository */
    single<SeriesRepository> {
        SeriesRepository(get(), get())
    }

    /** Favorites repository */
    single<FavoritesRepository> {
        FavoritesRepository(get(), get(), get()) // CredentialsManager, ProfileManager, SyncRepository
    }

    /** Watch progress (Resume Watching) repository */
    single<WatchProgressRepository> {
        WatchProgressRepository(get(), get(), get()) // CredentialsManager, ProfileManager, SyncRepository
    }

    /** Sync repository */
    single<SyncRepository> {
        // Nothing this depends on may depend back on SyncRepository, or resolution would recurse
        // at runtime.
        SyncRepository(get(), get()) // CredentialsManager, SyncApiService
    }

    /** Session manager */
    single<SessionManager> {
        SessionManager(get(), get(), get(), get()) // CloudApiService, SyncApiService, SyncRepository, CredentialsManager
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Player Layer
    // ═══════════════════════════════════════════════════════════════════════

    /** VLCj player manager */
    single<VlcjPlayerManager> {
        VlcjPlayerManager()
    }
}
