/*
 * Opens a Camera2 device chosen from a Gson-parsed DeviceParam and builds one session with three
 * outputs: a TextureView preview surface, a JPEG ImageReader whose frames become bitmaps for the
 * delegate, and a YUV ImageReader for analysis. startCameraWithPhysicalId starts two handler
 * threads and opens the camera; onOpened creates the session, and onConfigured starts an
 * auto-exposure repeating preview and a self-rescheduling analysis loop. Each analysis tick issues
 * one manual-exposure capture, whose Y plane is copied on the background thread and handed to the
 * processing thread for HikariIdCoreManager.processFrame. setupDeviceParam must succeed before
 * starting, because later steps dereference deviceParam with !!. stopCamera tears down the
 * threads, camera objects and the core.
 */
package com.zennolor.hikariid.hikariidsdk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.RggbChannelVector
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import android.view.TextureView

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat

import com.google.gson.Gson

import org.json.JSONObject

import kotlin.math.abs

/**
 * State is touched from three threads: the session callback runs on the main executor, camera and
 * image callbacks run on backgroundHandler, and frame processing runs on hikariProcessingHandler.
 */
class Camera2Manager(private val context: Context, private val hikariIdCoreManager: HikariIdCoreManager) {

  private lateinit var backgroundThread: HandlerThread
  private lateinit var backgroundHandler: Handler
  /**
   * Receives each decoded JPEG preview frame, called on the background thread.
   */
  var delegate: Camera2ManagerDelegate? = null

  private lateinit var cameraDevice: CameraDevice
  private lateinit var captureSession: CameraCaptureSession
  private var analysisTakeCounter: Int = 0
  private var processAeCounter = 0
  /**
   * Nanoseconds spent in processFrame, summed together with processTimeCount only on the
   * processing thread and reset after every 100 frames.
   */
  private var processTimeSum: Long = 0
  private var processTimeCount: Int = 0
  /**
   * Stays null until setupDeviceParam parses successfully; startCameraWithPhysicalId refuses to
   * start while it is null.
   */
  private var deviceParam: DeviceParam? = null
  private var previewSurface: Surface? = null
  /**
   * Kept after the preview starts so updateAeLockSetting can change AE lock on the same builder
   * and resubmit it.
   */
  private var previewRequestBuilder: CaptureRequest.Builder? = null
  /**
   * Set true in onOpened and false on disconnect, error or stopCamera; the analysis loop stops
   * rescheduling once it is false.
   */
  private var isCameraActive = false // カメラの状態を管理
  private var hikariProcessingHandler: Handler? = null
  private var hikariProcessingThread: HandlerThread? = null

  lateinit var analysisImageReader: ImageReader
  lateinit var previewImageReader: ImageReader
  /**
   * Used both as the TextureView buffer size and as the JPEG reader size, so it must be set before
   * the camera starts.
   */
  var chosenPreviewSize = Size(1920, 1440)

  /**
   * Read when requests are built and on every analysis tick, so toggling it takes effect on the
   * next tick.
   */
  private var analysisActive: MutableState<Boolean> = mutableStateOf(false)
  /**
   * Only read while the preview request is built, so changing it after the session starts has no
   * effect until the preview request is built again.
   */
  private var previewImageActive: MutableState<Boolean> = mutableStateOf(false)

  val cameraActive: Boolean
    get() = isCameraActive

  fun checkAuthorization(): Boolean {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
  }

  /**
   * Round-trips the JSONObject through its string form into Gson; on a parse failure the previous
   * deviceParam is kept.
   */
  fun setupDeviceParam(deviceParamJson: JSONObject) {
    try {
      val deviceParamString = deviceParamJson.toString()
      deviceParam = Gson().fromJson(deviceParamString, DeviceParam::class.java)
      MyLog.d("Camera2Manager", "DeviceParam: $deviceParam")
    } catch (e: Exception) {
      MyLog.e("Camera2Manager", "Failed to parse deviceParamJson")
    }
  }

  /**
   * Does nothing while deviceParam is null. Because startCameraWithPhysicalId prefers
   * logicalCameraId over logicalCamera, a new logicalCamera only matters when logicalCameraId is
   * null, and only on the next start.
   */
  fun updateDeviceParam(logicalCamera: String, previewPhysicalId: String?, analysisPhysicalId: String?) {
    deviceParam =
        deviceParam?.copy(
            logicalCamera = logicalCamera,
            previewPhysicalId = previewPhysicalId,
            analysisPhysicalId = analysisPhysicalId
        )
  }

  fun setPreviewImageActive(active: Boolean) {
    previewImageActive.value = active
  }

  /**
   * Also resubmits the preview request so AE lock follows the analysis state.
   */
  fun setAnalysisActive(active: Boolean) {
    analysisActive.value = active
    updateAeLockSetting()
  }

  /**
   * A fresh thread is created on every start; its handler carries camera callbacks, image
   * listeners and the analysis loop.
   */
  private fun startBackgroundThread() {
    backgroundThread = HandlerThread("Camera2BackgroundThread").also { it.start() }
    backgroundHandler = Handler(backgroundThread.looper)
  }

  /**
   * quitSafely lets already-due messages run, and join blocks the caller until the thread has
   * finished.
   */
  private fun stopBackgroundThread() {
    backgroundThread.quitSafely()
    backgroundThread.join()
  }

  /**
   * A separate thread keeps slow processFrame calls from delaying camera callbacks on the
   * background thread.
   */
  private fun startHikariProcessingThread() {
    hikariProcessingThread =
        HandlerThread("HikariProcessingThread").apply {
          start()
          hikariProcessingHandler = Handler(looper)
        }
  }

  /**
   * Clearing the handler makes later hikariProcessingHandler?.post calls from in-flight captures
   * do nothing.
   */
  private fun stopHikariProcessingThread() {
    hikariProcessingThread?.quitSafely()
    hikariProcessingThread?.join()
    hikariProcessingThread = null
    hikariProcessingHandler = null
  }

  /**
   * Each tick fires after the configured interval, or 66 ms by default (about 15 ticks per
   * second). A tick does not wait for the previous capture's processing, so captures can overlap.
   */
  private fun scheduleAnalysisCapture() {
    backgroundHandler.postDelayed(
        {
          // Each tick checks its preconditions again. While analysis is off the chain keeps
          // ticking without capturing, so startDecode resumes it; once the camera stops, the chain
          // ends, and only onConfigured starts it again.
          if (analysisActive.value && isCameraActive && ::cameraDevice.isInitialized && ::captureSession.isInitialized
          ) {
            captureAnalysisFrame { analysisImageBytes ->
            }
            scheduleAnalysisCapture()
          } else if (isCameraActive) {
            scheduleAnalysisCapture()
          } else {
            MyLog.d("Camera2Manager", "Camera is not active; skipping analysis capture")
          }
        },
        deviceParam!!.analyze.analysisCaptureIntervalMS ?: defaultAnalysisCaptureIntervalMS
    )
  }

  /**
   * Issues a single manual capture into the analysis reader; the callback receives the luma bytes
   * on the processing thread after processFrame.
   */
  fun captureAnalysisFrame(callback: (ByteArray) -> Unit) {
    try {
      if (!isCameraActive || !::cameraDevice.isInitialized || !::captureSession.isInitialized) {
        MyLog.e("Camera2Manager", "CameraDevice or CaptureSession is not available.")
        return
      }

      val captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
      captureRequestBuilder.addTarget(analysisImageReader.surface)

      // Turning all automatic control off lets the fixed exposure, ISO, focus and colour gains
      // below take effect: 100,000 ns (0.1 ms) at ISO 400.
      captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_OFF)

      captureRequestBuilder.set(
          CaptureRequest.CONTROL_AE_MODE,
          CameraMetadata.CONTROL_AE_MODE_OFF,
      )
      captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, initialExposureTime)
      captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, recommendedIso)

      captureRequestBuilder.set(
          CaptureRequest.CONTROL_AF_MODE,
          CameraMetadata.CONTROL_AF_MODE_OFF,
      )
      // A focus distance of 0 diopters means focus at infinity.
      captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f)
      captureRequestBuilder.set(
          CaptureRequest.CONTROL_AWB_MODE,
          CameraMetadata.CONTROL_AWB_MODE_OFF,
      )
      // The gains are applied to red, both greens and blue in that order, so red and blue are
      // boosted by 1.5 while green stays at 1.0.
      captureRequestBuilder.set(
          CaptureRequest.COLOR_CORRECTION_GAINS,
          RggbChannelVector(1.5f, 1.0f, 1.0f, 1.5f)
      )

      val captureCallback =
          object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(
                session: CameraCaptureSession,
                request: CaptureRequest,
                result: TotalCaptureResult,
            ) {
              backgroundHandler.post {
                // Runs after the capture completes; if no image has arrived yet the frame is
                // skipped, and acquireLatestImage discards any older buffered image.
                val image = analysisImageReader.acquireLatestImage() ?: return@post

                // YUV_420_888 フォーマットで、Y成分（輝度）が planes[0] に入っています。
                val yPlane = image.planes[0]
                val yBuffer = yPlane.buffer
                // The bytes are copied before close because the plane buffer is invalid
                // afterwards. The copy keeps row padding, so rowStride is passed as step; for
                // example, width 640 with rowStride 704 means each row carries 64 extra bytes.
                val yBytes = ByteArray(yBuffer.remaining())
                yBuffer.get(yBytes)
                val width = image.width
                val height = image.height
                val step = yPlane.rowStride
                val timestamp = image.timestamp
                image.close()

                hikariProcessingHandler?.post {
                  // These fall back to the recommended values when the result lacks a key.
                  // Exposure is converted from nanoseconds to seconds, so 100,000 ns becomes
                  // 0.0001 s.
                  val exp = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: recommendedExposureTime
                  val iso = result.get(CaptureResult.SENSOR_SENSITIVITY) ?: recommendedIso
                  val expTime = exp / 1_000_000_000f
                  val processStart = System.nanoTime()
                  // The timestamp is converted from nanoseconds to milliseconds, and toInt keeps
                  // only the low 32 bits, so the value wraps once it exceeds about 2^31 ms.
                  hikariIdCoreManager.processFrame((timestamp / 1_000_000).toInt(), yBytes, width, height, step, expTime, iso)
                  val elapsedTime = System.nanoTime() - processStart
                  processTimeSum += elapsedTime
                  processTimeCount++

                  if (processTimeCount >= 100) {
                    val average = processTimeSum / processTimeCount
                    MyLog.d("Camera2Manager", "ImageSize: $width x $height, Step: $step")
                    MyLog.d("Camera2Manager", "Average process time (100 samples): ${average / 1_000_000} ms")
                    processTimeSum = 0
                    processTimeCount = 0
                  }
                  processAeCounter++

                  processAeCounter++

                  callback(yBytes)
                }
              }
            }
          }

      // Capture callbacks are delivered on backgroundHandler, which then posts the read-out shown
      // above.
      captureSession.capture(captureRequestBuilder.build(), captureCallback, backgroundHandler)
    } catch (e: CameraAccessException) {
      e.printStackTrace()
    }
  }

  /**
   * The early return allows repeated calls. Pending ticks are removed and both threads are stopped
   * before the camera objects are closed, so no new capture is issued while teardown runs.
   */
  fun stopCamera() {
    if (!isCameraActive && hikariProcessingThread == null) return
    backgroundHandler.removeCallbacksAndMessages(null)

    stopBackgroundThread()
    stopHikariProcessingThread()

    MyLog.d("Camera2Manager", "stopCamera")
    // Any exception here stops the remaining closes, yet isCameraActive is still cleared and the
    // core is still uninitialised afterwards.
    try {
      backgroundHandler.removeCallbacksAndMessages(null)
      if (::captureSession.isInitialized) captureSession.close()
      cameraDevice.close()
      analysisImageReader.close()
      previewImageReader.close()
      previewSurface?.release()
    } catch (e: Exception) {
      e.printStackTrace()
    }
    isCameraActive = false
    hikariIdCoreManager.uninitHikariIdCore()
  }

  /**
   * Reads the sensor sensitivity range from the physical camera when an id is given and non-empty,
   * otherwise from the logical one. When the range is missing, it only logs and does not call
   * setAeRange.
   */
  @Throws(CameraAccessException::class)
  fun setupIsoRangeForHikari(
      logicalCameraId: String,
      physicalCameraId: String? = null,
      context: Context
  ) {
    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    val characteristics =
        if (!physicalCameraId.isNullOrEmpty()) {
          cameraManager.getCameraCharacteristics(physicalCameraId)
        } else {
          cameraManager.getCameraCharacteristics(logicalCameraId)
        }

    val isoRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)

    if (isoRange != null) {
      val minIso = isoRange.lower
      val maxIso = isoRange.upper

      hikariIdCoreManager.setAeRange(minIso, maxIso)

      MyLog.d("Camera2Manager", "Set ISO range: $minIso - $maxIso")
    } else {
      MyLog.e(
          "Camera2Manager",
          "ISO range is not available for camera $logicalCameraId / $physicalCameraId"
      )
    }
  }

  /**
   * Picks the size with the smallest |Δwidth| + |Δheight|. For target 640x480, 640x360 scores 120
   * and 720x480 scores 80, so 720x480 wins. Ties go to the earlier entry, and an empty array
   * yields the target.
   */
  private fun chooseVgaSize(sizes: Array<Size>, target: Size): Size {
    val targetW = target.width
    val targetH = target.height

    return sizes.minByOrNull { size ->
      abs(size.width - targetW) + abs(size.height - targetH)
    } ?: Size(targetW, targetH)
  }

  /**
   * Holds at most two JPEG images. Each one is decoded to a Bitmap on the background thread and
   * passed to the delegate before the image is closed.
   */
  private fun initPreviewImageReader(width: Int, height: Int) {

    previewImageReader =
        ImageReader.newInstance(width, height, ImageFormat.JPEG, 2)

    previewImageReader.setOnImageAvailableListener({ reader ->
                                                   val image = reader.acquireLatestImage()
                                                   if (image != null) {
                                                     val buffer = image.planes[0].buffer
                                                     val bytes = ByteArray(buffer.remaining())
                                                     buffer.get(bytes)

                                                     //                Bitmap に変換
                                                     val bitmap =
                                                     BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

                                                     delegate?.previewImage(bitmap)

                                                     image.close()
                                                   }
                                                   },backgroundHandler)
  }

  /**
   * The logical id comes from deviceParam.logicalCameraId, otherwise from the front or back lookup
   * chosen by logicalCamera. Threads are started before openCamera so the callbacks have a
   * handler. If openCamera throws, the threads stay running until stopCamera.
   */
  fun startCameraWithPhysicalId(textureView: TextureView) {
    if (textureView.surfaceTexture == null) {
      MyLog.d("Camera2Manager", "TextureView surfaceTexture is null")
      return
    }

    if (deviceParam == null) {
      MyLog.e("Camera2Manager", "DeviceParam is null")
      return
    }

    deviceParam?.let {
      val logicalCameraId = it.logicalCameraId ?: if (it.logicalCamera == "front") {
        getFrontCameraId(context)
      } else {
        getBackCameraId(context)
      }
      val previewPhysicalCameraId = it.previewPhysicalId
      val analysisPhysicalCameraId = it.analysisPhysicalId
      if (logicalCameraId == null) {
        MyLog.e("Camera2Manager", "Logical camera ID is null")
        return
      }

      startBackgroundThread()
      startHikariProcessingThread()

      val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

      try {
        cameraManager.openCamera(
            logicalCameraId,
            object : CameraDevice.StateCallback() {
              // isCameraActive is set before the session is created so that startPhysicalPreview's
              // check passes in onConfigured.
              override fun onOpened(device: CameraDevice) {
                cameraDevice = device
                isCameraActive = true
                createSessionForPhysicalCamera(
                    logicalCameraId,
                    previewPhysicalCameraId,
                    analysisPhysicalCameraId,
                    textureView,
                    chosenPreviewSize.width,
                    chosenPreviewSize.height
                )
              }

              // Clearing the flag ends the analysis loop at its next tick.
              override fun onDisconnected(device: CameraDevice) {
                isCameraActive = false
                device.close()
              }

              override fun onError(device: CameraDevice, error: Int) {
                MyLog.e("Camera2Manager", "Camera error: $error")
                isCameraActive = false
                device.close()
              }
            },
            backgroundHandler)
      } catch (e: SecurityException) {
        e.printStackTrace()
      } catch (e: CameraAccessException) {
        e.printStackTrace()
      }
    } ?: MyLog.e("Camera2Manager", "DeviceParam is null")
  }

  /**
   * Builds the three outputs; physical ids are applied only when both the preview and analysis ids
   * are non-empty, otherwise every stream comes from the logical camera.
   */
  private fun createSessionForPhysicalCamera(
      cameraId: String,
      previewPhysicalCameraId: String?,
      analysisPhysicalCameraId: String?,
      textureView: TextureView,
      previewWidth: Int,
      previewHeight: Int
  ) {
    val texture = textureView.surfaceTexture ?: run {
      MyLog.e("Camera2Manager", "TextureView surfaceTexture is null")
      return
    }
    // プレビュー用 Surface をセット
    texture.setDefaultBufferSize(previewWidth, previewHeight)
    previewSurface = Surface(texture)

    // VGA サイズ解析用 ImageReader をセットアップ
    val desired = Size(deviceParam!!.analyze.width, deviceParam!!.analyze.height)
    val analysisSize =
        getSupportedPreviewSizes(context, cameraId, analysisPhysicalCameraId)?.let { sizes ->
          chooseVgaSize(sizes, desired)
        }
            ?: desired
    initPreviewImageReader(chosenPreviewSize.width, chosenPreviewSize.height)
    analysisImageReader =
        ImageReader.newInstance(
            analysisSize.width,
            analysisSize.height,
            ImageFormat.YUV_420_888,
            2,
        )

    // HikariId コア初期化
    setupHikariId(cameraId, analysisPhysicalCameraId, analysisSize)

    // Session configuration: プレビュー Surface と解析用 Surface
    val previewOutput = OutputConfiguration(previewSurface!!)
    val previewImageOutput = OutputConfiguration(previewImageReader.surface)
    val analysisOutput = OutputConfiguration(analysisImageReader.surface)
    if (!previewPhysicalCameraId.isNullOrEmpty() && !analysisPhysicalCameraId.isNullOrEmpty()) {
      previewOutput.setPhysicalCameraId(previewPhysicalCameraId)
      previewImageOutput.setPhysicalCameraId(previewPhysicalCameraId)
      analysisOutput.setPhysicalCameraId(analysisPhysicalCameraId)
    }
    // Callbacks run on the main executor, so captureSession is assigned on the main thread and
    // later read on the background thread.
    val sessionConfig =
        SessionConfiguration(
            SessionConfiguration.SESSION_REGULAR,
            listOf(previewOutput, previewImageOutput, analysisOutput),
            context.mainExecutor,
            object : CameraCaptureSession.StateCallback() {
              // The preview is started first; the analysis loop then begins its first tick one
              // interval later.
              override fun onConfigured(session: CameraCaptureSession) {
                captureSession = session
                startPhysicalPreview(previewPhysicalCameraId)
                scheduleAnalysisCapture()
              }

              // Nothing further runs here: no preview and no analysis loop start, while
              // isCameraActive remains true.
              override fun onConfigureFailed(session: CameraCaptureSession) {
                MyLog.e("Camera2Manager", "Failed to configure capture session (physical)")
              }
            },
        )
    cameraDevice.createCaptureSession(sessionConfig)
  }

  /**
   * Uses full automatic control, unlike the manual analysis capture. The JPEG reader is targeted
   * only if previewImageActive is true at this moment, and AE lock is set only when analysis is
   * active and aeLock is enabled.
   */
  private fun startPhysicalPreview(physicalCameraId: String?) {
    try {
      // セッションが未初期化または閉じている場合の対策
      if (!isCameraActive || !::captureSession.isInitialized) {
        MyLog.e(
            "Camera2Manager",
            "Cannot start preview: camera is not active or session not initialized"
        )
        return
      }

      previewRequestBuilder =
          cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            previewSurface?.let { surface -> addTarget(surface) }
            if (::previewImageReader.isInitialized && previewImageActive.value) {
              previewImageReader.surface?.let { surface -> addTarget(surface) }
            }

            set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
            set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
            set(
                CaptureRequest.CONTROL_AF_MODE,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
            )
            set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO)
            if (analysisActive.value) {
              if (deviceParam?.aeLock == true) {
                set(CaptureRequest.CONTROL_AE_LOCK, true)
              }
            }
          }
      // A session closed concurrently surfaces as IllegalStateException here and is only logged.
      try {
        captureSession.setRepeatingRequest(
            previewRequestBuilder!!.build(),
            null,
            backgroundHandler,
        )
      } catch (e: IllegalStateException) {
        MyLog.e("Camera2Manager", "Session is closed; cannot set repeating request", e)
      }
    } catch (e: CameraAccessException) {
      e.printStackTrace()
    }
  }

  /**
   * Does nothing unless aeLock is enabled and a preview is running, so with aeLock off the lock is
   * never touched. Otherwise the lock simply follows analysisActive.
   */
  private fun updateAeLockSetting() {
    if (deviceParam?.aeLock != true || !isCameraActive ||
      !::captureSession.isInitialized || previewRequestBuilder == null)
      return

    val lockEnabled =
        if (analysisActive.value) {
          deviceParam?.aeLock ?: false
        } else {
          false
        }

    // This mutates the stored builder, so any later build from it keeps the same lock value.
    previewRequestBuilder?.set(CaptureRequest.CONTROL_AE_LOCK, lockEnabled)

    try {
      captureSession.setRepeatingRequest(
          previewRequestBuilder!!.build(),
          null,
          backgroundHandler,
      )
      MyLog.d("Camera2Manager", "AE Lock: $lockEnabled")
    } catch (e: CameraAccessException) {
      MyLog.e("Camera2Manager", "CameraAccessException during AE Lock update", e)
    } catch (e: IllegalStateException) {
      MyLog.e("Camera2Manager", "CaptureSession has been closed; skipping updateAeLockSetting", e)
    }
  }

  // --- HikariId 初期化 ---
  @Throws(CameraAccessException::class)
  private fun setupHikariId(cameraId: String, physicalCameraId: String?, analysisSize: Size) {
    // HikariId コアマネージャー初期化
    hikariIdCoreManager.initHikariIdCore(
        object : HikariCallback {
          override fun onDetectionResult(
              detectState: Int,
              progress: Float,
              type: Int,
              id: Long,
              idH: Long,
              zebraX: Int,
              zebraY: Int,
          ) {
            // 検出結果はここでは使用しない
          }
        },
    )
    // AE Range 設定
    setupIsoRangeForHikari(cameraId, physicalCameraId, context)
    // カメラパラメータ設定
    hikariIdCoreManager.setCameraParameter(
        analysisSize.width,
        analysisSize.height,
        deviceParam!!.getScantimeMS(cameraId, physicalCameraId) / 1000f,
    )
    MyLog.d("Camera2Manager", "Camera parameter set: ${analysisSize.width} x ${analysisSize.height}")
  }

  /**
   * 100,000 ns equals 0.1 ms; it is the fixed exposure of every analysis capture.
   */
  private val initialExposureTime = 100000L // 初期露光時間（ns）
  private val defaultAnalysisCaptureIntervalMS = 66L // デフォルトのキャプチャ間隔（ms）
  /**
   * Fallback used only when a capture result lacks SENSOR_EXPOSURE_TIME.
   */
  private var recommendedExposureTime = 100_000L
  /**
   * Serves both as the ISO requested for analysis captures and as the fallback when a result lacks
   * SENSOR_SENSITIVITY.
   */
  private var recommendedIso = 400
}
