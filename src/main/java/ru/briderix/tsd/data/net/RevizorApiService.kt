/*
 * Declares the Retrofit suspend endpoints for device sync: connecting and polling its status,
 * pinging, running commands, refreshing tokens, registering the device, and syncing packages,
 * markup and scans.
 */
package ru.briderix.tsd.data.net

import kotlinx.serialization.json.JsonElement
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface RevizorApiService {

    @POST("/api/sync/connect")
    suspend fun connect(@Body req: ConnectRequest): ApiResponse<ConnectData>

    @POST("/api/sync/connect/status")
    suspend fun connectStatus(@Body req: ConnectStatusRequest): ApiResponse<ConnectData>

    /**
     * Returns a bare Response rather than an ApiResponse, so reachability is judged from the HTTP
     * status alone.
     */
    @GET("/api/sync/ping")
    suspend fun ping(): Response<Unit>

    /**
     * The payload stays an untyped JsonElement, so each caller must decode whatever shape its
     * command returns.
     */
    @POST("/api/exec")
    suspend fun exec(@Body req: ExecRequest): ApiResponse<JsonElement>

    @POST("/api/auth/refresh")
    suspend fun refresh(@Body req: RefreshRequest): ApiResponse<RefreshData>
    
    @POST("/api/sync/device")
    suspend fun registerDevice(@Body req: DeviceRegisterRequest): ApiResponse<DeviceRegisterObject>

    @POST("/api/sync/package")
    suspend fun fetchPackage(@Body req: PackageRequest): ApiResponse<PackageData>

    @POST("/api/sync/markup")
    suspend fun syncMarkup(@Body req: MarkupSyncRequest): ApiResponse<MarkupSyncData>

    @POST("/api/sync/scans")
    suspend fun syncScans(@Body req: ScansSyncRequest): ApiResponse<ScansSyncData>

}
