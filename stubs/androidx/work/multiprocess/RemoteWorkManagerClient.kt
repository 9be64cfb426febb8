/*
 * Stand-in for androidx.work:work-multiprocess, which the registry does not serve. work-runtime's
 * RemoteWorkManager.getInstance() loads this class by name; the library's version binds to a
 * WorkManager service in another process. This app runs WorkManager in its own process, so each call
 * goes straight to the local WorkManager.
 */
package androidx.work.multiprocess

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkContinuation
import androidx.work.WorkInfo
import androidx.work.WorkQuery
import androidx.work.WorkRequest
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.UUID
import java.util.concurrent.ExecutionException

/**
 * The library's client binds to a service through context and fails its futures when that binding
 * cannot be made; here context is never read, so no call fails for want of a connection.
 */
class RemoteWorkManagerClient(
    @Suppress("unused") private val context: Context,
    private val workManager: WorkManagerImpl,
) : RemoteWorkManager() {

    override fun enqueue(request: WorkRequest): ListenableFuture<Void> = workManager.enqueue(request).done()

    override fun enqueue(requests: List<WorkRequest>): ListenableFuture<Void> = workManager.enqueue(requests).done()

    override fun enqueueUniqueWork(
        uniqueWorkName: String,
        existingWorkPolicy: ExistingWorkPolicy,
        work: List<OneTimeWorkRequest>,
    ): ListenableFuture<Void> = workManager.enqueueUniqueWork(uniqueWorkName, existingWorkPolicy, work).done()

    override fun enqueueUniquePeriodicWork(
        uniqueWorkName: String,
        existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy,
        periodicWork: PeriodicWorkRequest,
    ): ListenableFuture<Void> =
        workManager.enqueueUniquePeriodicWork(uniqueWorkName, existingPeriodicWorkPolicy, periodicWork).done()

    override fun beginWith(work: List<OneTimeWorkRequest>): RemoteWorkContinuation =
        LocalContinuation(workManager.beginWith(work))

    override fun beginUniqueWork(
        uniqueWorkName: String,
        existingWorkPolicy: ExistingWorkPolicy,
        work: List<OneTimeWorkRequest>,
    ): RemoteWorkContinuation = LocalContinuation(workManager.beginUniqueWork(uniqueWorkName, existingWorkPolicy, work))

    override fun enqueue(continuation: WorkContinuation): ListenableFuture<Void> = continuation.enqueue().done()

    override fun cancelWorkById(id: UUID): ListenableFuture<Void> = workManager.cancelWorkById(id).done()

    override fun cancelAllWorkByTag(tag: String): ListenableFuture<Void> = workManager.cancelAllWorkByTag(tag).done()

    override fun cancelUniqueWork(uniqueWorkName: String): ListenableFuture<Void> =
        workManager.cancelUniqueWork(uniqueWorkName).done()

    override fun cancelAllWork(): ListenableFuture<Void> = workManager.cancelAllWork().done()

    override fun getWorkInfos(workQuery: WorkQuery): ListenableFuture<List<WorkInfo>> = workManager.getWorkInfos(workQuery)

    // Progress and foreground state belong to a worker running in another process; here workers run
    // in-process and report through their own WorkManager.
    override fun setProgress(id: UUID, data: Data): ListenableFuture<Void> =
        failed(UnsupportedOperationException("setProgress: workers run in-process"))

    override fun setForegroundAsync(id: String, foregroundInfo: ForegroundInfo): ListenableFuture<Void> =
        failed(UnsupportedOperationException("setForegroundAsync: workers run in-process"))

    private class LocalContinuation(val continuation: WorkContinuation) : RemoteWorkContinuation() {
        override fun then(work: List<OneTimeWorkRequest>): RemoteWorkContinuation =
            LocalContinuation(continuation.then(work))

        override fun enqueue(): ListenableFuture<Void> = continuation.enqueue().done()

        override fun combineInternal(continuations: List<RemoteWorkContinuation>): RemoteWorkContinuation =
            LocalContinuation(
                WorkContinuation.combine(listOf(continuation) + continuations.map { (it as LocalContinuation).continuation })
            )
    }
}

// An operation's result future, completing with null when the operation succeeds.
private fun Operation.done(): ListenableFuture<Void> {
    val future = SettableFuture.create<Void>()
    result.addListener({
        try {
            result.get()
            future.set(null)
        } catch (e: ExecutionException) {
            future.setException(e.cause ?: e)
        } catch (e: Throwable) {
            future.setException(e)
        }
    }, Runnable::run)
    return future
}

private fun failed(error: Throwable): ListenableFuture<Void> = SettableFuture.create<Void>().apply { setException(error) }
