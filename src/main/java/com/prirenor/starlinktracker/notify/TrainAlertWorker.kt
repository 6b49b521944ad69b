/*
 * Runs as a WorkManager background job that refreshes cached sky data and schedules notifications.
 * It exits early when no alert is enabled and no next-pass widget exists. Otherwise it may fetch
 * launches, refresh the saved location, and check meteor showers and space weather. It then
 * predicts the next 24 hours of train and station passes from stored orbital data. The results
 * feed train alerts, widget state and an evening summary.
 */
package com.prirenor.starlinktracker.notify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.prirenor.starlinktracker.data.EveningSummary
import com.prirenor.starlinktracker.data.Launches
import com.prirenor.starlinktracker.data.LocationHelper
import com.prirenor.starlinktracker.data.MeteorShowers
import com.prirenor.starlinktracker.data.SatCategory
import com.prirenor.starlinktracker.data.Settings
import com.prirenor.starlinktracker.data.SkyForecast
import com.prirenor.starlinktracker.data.SpaceWeather
import com.prirenor.starlinktracker.data.TleRepository
import com.prirenor.starlinktracker.data.TrainPredictor
import com.prirenor.starlinktracker.data.WidgetState
import com.prirenor.starlinktracker.widget.LaunchWidget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TrainAlertWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val settings = Settings(applicationContext)
        // Nothing needs updating in this case, so the job reports success rather than retry.
        if (!settings.trainAlerts && !settings.launchAlerts &&
            !NextPassWidgetActive.any(applicationContext)
        ) return Result.success()

        // Launches are fetched for alerts or for a Next-Launch widget; failures are ignored.
        if (settings.launchAlerts || LaunchWidget.any(applicationContext)) {
            runCatching {
                val upcoming = Launches(applicationContext).upcoming()
                if (settings.launchAlerts) LaunchAlerts.schedule(applicationContext, upcoming)
            }
        }
        // Keep the cached location fresh in the background too.
        if (settings.followLocation && LocationHelper.hasBackgroundPermission(applicationContext)) {
            LocationHelper.awaitLocation(applicationContext)?.let {
                settings.saveLocation(it.latitude, it.longitude)
            }
        }
        // This read comes after the possible save above, so a fresh fix is used. With no location
        // ever saved, the job ends without predicting anything.
        val loc = settings.lastLocation ?: return Result.success()
        val (lat, lon) = loc

        runCatching { MeteorShowers.notifyIfPeak(applicationContext, lat, lon) }
        runCatching { SpaceWeather(applicationContext).notifyIfStorm() }

        val repo = TleRepository(applicationContext)
        val tles = repo.loadRecent()
        val stations = repo.loadCategory(SatCategory.STATIONS)
        // Retry only when both sets are empty; either one alone is enough to predict.
        if (tles.isEmpty() && stations.isEmpty()) return Result.retry()

        // Pass prediction is CPU work, so it runs on the Default dispatcher instead of the
        // worker's context.
        val events = withContext(Dispatchers.Default) {
            val trains = TrainPredictor.findTrains(tles) + TrainPredictor.stations(stations)
            // Predict passes over the next 24 hours.
            TrainPredictor.predict(trains, lat, lon, System.currentTimeMillis(), 24)
        }
        val predicted = SkyForecast.attach(events, lat, lon)

        if (settings.trainAlerts) TrainAlerts.schedule(applicationContext, predicted)
        // Saved even when train alerts are off, so widgets still get predictions.
        WidgetState.save(applicationContext, predicted)
        // A summary failure is caught, so the job still returns success.
        runCatching { EveningSummary.maybeNotify(applicationContext, lat, lon, predicted) }
        return Result.success()
    }
}
