/*
 * Finds faces in an Android bitmap and turns each one into a 512-value vector, using two ONNX
 * Runtime sessions loaded from the app's assets. processImage first makes sure initialize has
 * built both sessions. Then detectFacesSCRFD letterboxes the image to 640x640, decodes the three
 * stride outputs into boxes and five keypoints in original pixel coordinates, and thins them with
 * applyNMS. Each remaining box is padded and cropped by cropAndAlignFace, and
 * extractArcFaceEmbedding turns the 112x112 crop into an L2-normalized vector. The single shared
 * instance holds the environment and both sessions, and cosineSimilarity compares two vectors
 * afterward.
 */
package com.norlebex.organizer.ml

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import com.norlebex.organizer.data.DetectedFace
import com.norlebex.organizer.data.FaceBoundingBox
import java.io.ByteArrayOutputStream
import java.nio.FloatBuffer
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Offline InsightFace engine.
 * - SCRFD-500M for face detection.
 * - ArcFace (w600k_mbf) for 512-dimensional face embeddings.
 */
class InsightFaceEngine private constructor(private val context: Context) {

    companion object {
        private const val DET_MODEL_PATH = "models/det_500m.onnx"
        private const val ARCFACE_MODEL_PATH = "models/w600k_mbf.onnx"
        
        private const val DET_INPUT_SIZE = 640
        private const val RECOG_INPUT_SIZE = 112

        /**
         * Volatile so that a thread skipping the synchronized block still sees a fully published
         * instance.
         */
        @Volatile
        private var INSTANCE: InsightFaceEngine? = null

        /**
         * Checks INSTANCE once without locking and again inside synchronized, so only one engine
         * is built even when threads race. The application context is stored, so no Activity is
         * held for the engine's lifetime.
         */
        fun getInstance(context: Context): InsightFaceEngine {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: InsightFaceEngine(context.applicationContext).also { INSTANCE = it }
            }
        }

        /**
         * Calculate cosine similarity between two embeddings.
         */
        fun cosineSimilarity(emb1: FloatArray, emb2: FloatArray): Float {
            // Vectors of different length score 0 instead of throwing.
            if (emb1.size != emb2.size) return 0f
            var dot = 0f
            var n1 = 0f
            var n2 = 0f
            for (i in emb1.indices) {
                dot += emb1[i] * emb2[i]
                n1 += emb1[i] * emb1[i]
                n2 += emb2[i] * emb2[i]
            }
            // For [1,0] and [1,1], dot is 1 and norm is 1 × 1.414, which gives about 0.707. The
            // 1e-6 guard returns 0 when either vector is all zeros, instead of dividing by zero.
            val norm = sqrt(n1) * sqrt(n2)
            return if (norm > 1e-6f) dot / norm else 0f
        }
    }

    /**
     * These stay null until initialize succeeds. While they are null, the private helpers return
     * an empty list or null.
     */
    private var ortEnv: OrtEnvironment? = null
    private var detSession: OrtSession? = null
    private var arcfaceSession: OrtSession? = null
    /**
     * Written only inside initialize under initLock. processImage reads it to decide whether the
     * models must be loaded first.
     */
    private var isInitialized = false

    // Held while the models load, so callers that arrive together build the sessions once.
    private val initLock = Mutex()

    /**
     * Takes the lock before switching to the IO dispatcher, so a second caller waits and then sees
     * isInitialized already true. Any exception while reading assets or building sessions is
     * printed and reported as false. That leaves isInitialized false, so a later call tries again.
     */
    suspend fun initialize(): Boolean = initLock.withLock { withContext(Dispatchers.IO) {
        if (isInitialized) return@withContext true
        try {
            ortEnv = OrtEnvironment.getEnvironment()
            
            val sessionOptions = OrtSession.SessionOptions().apply {
                // Both sessions share these options: two threads per operator and full graph
                // optimization.
                setIntraOpNumThreads(2)
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            }

            // Load SCRFD detector and ArcFace recognizer models
            val detBytes = loadAssetBytes(context, DET_MODEL_PATH)
            // Each model is read fully into memory, because createSession here takes a byte array.
            val arcfaceBytes = loadAssetBytes(context, ARCFACE_MODEL_PATH)

            detSession = ortEnv?.createSession(detBytes, sessionOptions)
            arcfaceSession = ortEnv?.createSession(arcfaceBytes, sessionOptions)

            isInitialized = detSession != null && arcfaceSession != null
            isInitialized
        } catch (e: Exception) {
            e.printStackTrace()
            isInitialized = false
            false
        }
    } }

    /**
     * Processes a bitmap, detects faces using SCRFD, crops them, and extracts ArcFace 512-dimensional embeddings.
     */
    suspend fun processImage(bitmap: Bitmap, confThreshold: Float = 0.50f): List<DetectedFace> = withContext(Dispatchers.Default) {
        // Loads the models on first use. If loading fails, the call returns an empty list rather
        // than throwing.
        if (!isInitialized) {
            val ok = initialize()
            if (!ok) return@withContext emptyList()
        }

        val origW = bitmap.width
        val origH = bitmap.height
        // A zero-sized bitmap would give an infinite letterbox scale, so it is rejected here.
        if (origW <= 0 || origH <= 0) return@withContext emptyList()

        // 1. Run Detection
        val detectedBoxes = detectFacesSCRFD(bitmap, confThreshold)
        if (detectedBoxes.isEmpty()) return@withContext emptyList()

        val results = mutableListOf<DetectedFace>()
        
        // 2. Crop & 3. Extract Embeddings
        for ((bbox, landmarks) in detectedBoxes) {
            val alignedFace = cropAndAlignFace(bitmap, bbox, landmarks)
            // Faces whose embedding cannot be read are dropped, so the result can be shorter than
            // the detection list.
            val embedding = extractArcFaceEmbedding(alignedFace)
            if (embedding != null) {
                results.add(DetectedFace(bbox, landmarks, embedding))
            }
        }

        results
    }

    private fun detectFacesSCRFD(bitmap: Bitmap, confThreshold: Float): List<Pair<FaceBoundingBox, List<PointF>>> {
        val env = ortEnv ?: return emptyList()
        val session = detSession ?: return emptyList()

        // Letterbox preprocessing to 640x640
        val targetSize = DET_INPUT_SIZE
        val origW = bitmap.width
        val origH = bitmap.height
        
        // A 1280x960 image gives min(0.5, 0.667) = 0.5, so it is resized to 640x480.
        val scale = minOf(targetSize.toFloat() / origW, targetSize.toFloat() / origH)
        val unpaddedW = (origW * scale).toInt()
        val unpaddedH = (origH * scale).toInt()

        val resized = Bitmap.createScaledBitmap(bitmap, unpaddedW, unpaddedH, true)
        val letterboxBitmap = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(letterboxBitmap)
        canvas.drawColor(Color.BLACK)
        // The image sits in the top-left corner with black padding to the right or below. Because
        // of this, mapping detections back needs only a division by scale, with no offset.
        canvas.drawBitmap(resized, 0f, 0f, null)

        // Convert pixels to normalized planar RGB floats
        val floatBuffer = FloatBuffer.allocate(3 * targetSize * targetSize)
        val pixels = IntArray(targetSize * targetSize)
        letterboxBitmap.getPixels(pixels, 0, targetSize, 0, 0, targetSize, targetSize)

        // standard scrfd normalize: (rgb - 127.5) / 128.0
        for (i in 0 until targetSize * targetSize) {
            val pixel = pixels[i]
            val r = ((pixel shr 16) and 0xFF).toFloat()
            val g = ((pixel shr 8) and 0xFF).toFloat()
            val b = (pixel and 0xFF).toFloat()
            
            floatBuffer.put(i, (r - 127.5f) / 128.0f)
            floatBuffer.put(targetSize * targetSize + i, (g - 127.5f) / 128.0f)
            floatBuffer.put(2 * targetSize * targetSize + i, (b - 127.5f) / 128.0f)
        }
        floatBuffer.rewind()

        // Uses the model's first input name, so the lookup does not depend on what the input is
        // called.
        val inputName = session.inputNames.iterator().next()
        val tensor = OnnxTensor.createTensor(env, floatBuffer, longArrayOf(1, 3, targetSize.toLong(), targetSize.toLong()))

        val output = session.run(mapOf(inputName to tensor))
        // The input tensor is closed as soon as run returns. The result object stays open until
        // every stride has been decoded.
        tensor.close()

        // Decode standard SCRFD strides outputs (stride 8, 16, 32)
        val candidateBoxes = mutableListOf<Pair<FaceBoundingBox, List<PointF>>>()
        val strides = intArrayOf(8, 16, 32)

        // Outputs are looked up by names such as score_8 and bbox_8. A stride is skipped when its
        // score or bbox output is absent.
        for (stride in strides) {
            val scoreName = "score_$stride"
            val bboxName = "bbox_$stride"
            val kpsName = "kps_$stride"

            // Safe lookup; keypoints are optional
            val scoreTensor = output.get(scoreName).orElse(null) as? OnnxTensor ?: continue
            val bboxTensor = output.get(bboxName).orElse(null) as? OnnxTensor ?: continue
            val kpsTensor = output.get(kpsName).orElse(null) as? OnnxTensor

            val scoreBuf = scoreTensor.floatBuffer
            val bboxBuf = bboxTensor.floatBuffer
            val kpsBuf = kpsTensor?.floatBuffer

            val featH = targetSize / stride
            val featW = targetSize / stride
            // Stride 8 gives 80×80 cells × 2 = 12800 anchors, stride 16 gives 3200, and stride 32
            // gives 800.
            val totalAnchors = featH * featW * 2 // 2 anchors per cell

            for (idx in 0 until totalAnchors) {
                val score = scoreBuf.get(idx)
                if (score >= confThreshold) {
                    // Both anchors of a cell share one center. For stride 8, idx 5 gives anchorIdx
                    // 2, fy 0 and fx 2, so the center is (16, 0) in letterbox pixels.
                    val anchorIdx = idx / 2
                    val fy = anchorIdx / featW
                    val fx = anchorIdx % featW

                    val cx = fx * stride.toFloat()
                    val cy = fy * stride.toFloat()

                    // Four consecutive floats per anchor give the distances from the center to the
                    // left, top, right and bottom edges, in stride units.
                    val b0 = bboxBuf.get(idx * 4) * stride
                    val b1 = bboxBuf.get(idx * 4 + 1) * stride
                    val b2 = bboxBuf.get(idx * 4 + 2) * stride
                    val b3 = bboxBuf.get(idx * 4 + 3) * stride

                    // Map back to original image coordinates
                    val x1 = maxOf(0f, (cx - b0) / scale)
                    val y1 = maxOf(0f, (cy - b1) / scale)
                    val x2 = minOf(bitmap.width.toFloat(), (cx + b2) / scale)
                    val y2 = minOf(bitmap.height.toFloat(), (cy + b3) / scale)

                    val kpsList = mutableListOf<PointF>()
                    // Ten floats per anchor hold five x,y offsets from the center. These points
                    // are not clamped, and the list stays empty when the model has no keypoint
                    // output.
                    if (kpsBuf != null) {
                        for (k in 0 until 5) {
                            val kx = (kpsBuf.get(idx * 10 + k * 2) * stride + cx) / scale
                            val ky = (kpsBuf.get(idx * 10 + k * 2 + 1) * stride + cy) / scale
                            kpsList.add(PointF(kx, ky))
                        }
                    }

                    // Boxes that collapse to zero width or height after clamping are discarded.
                    if (x2 > x1 && y2 > y1) {
                        candidateBoxes.add(Pair(FaceBoundingBox(x1, y1, x2, y2, score), kpsList))
                    }
                }
            }
        }

        output.close()

        // Boxes that overlap a higher-scoring box by more than 0.4 IoU are removed.
        return applyNMS(candidateBoxes, 0.4f)
    }

    private fun applyNMS(boxes: List<Pair<FaceBoundingBox, List<PointF>>>, iouThreshold: Float): List<Pair<FaceBoundingBox, List<PointF>>> {
        // Greedy suppression: the best remaining box is kept, and every remaining box whose IoU
        // with it exceeds the threshold is dropped, until none are left. Keypoints travel with
        // their box, and identical boxes give IoU 1, so they collapse to one.
        val sorted = boxes.sortedByDescending { it.first.score }.toMutableList()
        val results = mutableListOf<Pair<FaceBoundingBox, List<PointF>>>()

        while (sorted.isNotEmpty()) {
            val current = sorted.removeAt(0)
            results.add(current)

            val iterator = sorted.iterator()
            while (iterator.hasNext()) {
                val next = iterator.next()
                val iou = calculateIoU(current.first, next.first)
                if (iou > iouThreshold) {
                    iterator.remove()
                }
            }
        }
        return results
    }

    private fun calculateIoU(box1: FaceBoundingBox, box2: FaceBoundingBox): Float {
        val x1 = maxOf(box1.left, box2.left)
        val y1 = maxOf(box1.top, box2.top)
        val x2 = minOf(box1.right, box2.right)
        val y2 = minOf(box1.bottom, box2.bottom)

        // For (0,0,10,10) and (5,0,15,10), the intersection is 50 and the union is 100 + 100 - 50
        // = 150, so IoU is about 0.33. That is below 0.4, so both boxes survive NMS.
        val inter = maxOf(0f, x2 - x1) * maxOf(0f, y2 - y1)
        val area1 = box1.width * box1.height
        val area2 = box2.width * box2.height
        val union = area1 + area2 - inter

        // Two zero-area boxes give a union of 0, and the IoU is reported as 0.
        return if (union > 0f) inter / union else 0f
    }

    /**
     * Crops the face box with 15% margins and resizes it to 112x112.
     * Landmarks are not used for alignment.
     */
    private fun cropAndAlignFace(bitmap: Bitmap, bbox: FaceBoundingBox, landmarks: List<PointF>): Bitmap {
        // A 100x100 box at left 50 gets 15 pixels of padding on each side: left becomes 35 and
        // width 130, then the width is cut to what fits inside the bitmap.
        val padX = bbox.width * 0.15f
        val padY = bbox.height * 0.15f

        val left = maxOf(0, (bbox.left - padX).toInt())
        val top = maxOf(0, (bbox.top - padY).toInt())
        val width = minOf(bitmap.width - left, (bbox.width + 2 * padX).toInt())
        val height = minOf(bitmap.height - top, (bbox.height + 2 * padY).toInt())

        // A very small box can truncate to zero width or height. In that case a blank 112x112
        // bitmap is returned, so embedding extraction still receives valid input.
        if (width <= 0 || height <= 0) {
            return Bitmap.createBitmap(RECOG_INPUT_SIZE, RECOG_INPUT_SIZE, Bitmap.Config.ARGB_8888)
        }

        val crop = Bitmap.createBitmap(bitmap, left, top, width, height)
        return Bitmap.createScaledBitmap(crop, RECOG_INPUT_SIZE, RECOG_INPUT_SIZE, true)
    }

    private fun extractArcFaceEmbedding(faceBitmap: Bitmap): FloatArray? {
        val env = ortEnv ?: return null
        val session = arcfaceSession ?: return null

        val targetSize = RECOG_INPUT_SIZE
        val floatBuffer = FloatBuffer.allocate(3 * targetSize * targetSize)
        val pixels = IntArray(targetSize * targetSize)
        faceBitmap.getPixels(pixels, 0, targetSize, 0, 0, targetSize, targetSize)

        // norm InsightFace: (rgb - 127.5) / 127.5 (range [-1, 1])
        for (i in 0 until targetSize * targetSize) {
            val pixel = pixels[i]
            val r = ((pixel shr 16) and 0xFF).toFloat()
            val g = ((pixel shr 8) and 0xFF).toFloat()
            val b = (pixel and 0xFF).toFloat()
            
            floatBuffer.put(i, (r - 127.5f) / 127.5f)
            floatBuffer.put(targetSize * targetSize + i, (g - 127.5f) / 127.5f)
            floatBuffer.put(2 * targetSize * targetSize + i, (b - 127.5f) / 127.5f)
        }
        floatBuffer.rewind()

        val inputName = session.inputNames.iterator().next()
        val tensor = OnnxTensor.createTensor(env, floatBuffer, longArrayOf(1, 3, targetSize.toLong(), targetSize.toLong()))

        val output = session.run(mapOf(inputName to tensor))
        tensor.close()

        // Only the first output of the recognizer is read.
        val resultTensor = output.get(0) as? OnnxTensor ?: return null
        val embBuffer = resultTensor.floatBuffer
        
        val embedding = FloatArray(512)
        var norm = 0f
        // Copies at most 512 values. If the model gives fewer, the remaining entries stay 0.
        val count = minOf(512, embBuffer.remaining())
        for (i in 0 until count) {
            embedding[i] = embBuffer.get(i)
            norm += embedding[i] * embedding[i]
        }
        
        output.close()

        // Return L2 normalized 512-dimensional embedding
        norm = sqrt(norm)
        // After division the vector has length 1, so cosineSimilarity on two such vectors equals
        // their dot product. A near-zero vector is left unscaled.
        if (norm > 1e-6f) {
            for (i in embedding.indices) {
                embedding[i] = embedding[i] / norm
            }
        }

        return embedding
    }

    private fun loadAssetBytes(context: Context, assetPath: String): ByteArray {
        return context.assets.open(assetPath).use { input ->
            val output = ByteArrayOutputStream()
            // Reads in 16 KiB chunks until read returns -1. use closes the asset stream even when
            // reading throws.
            val buffer = ByteArray(16384)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } != -1) {
                output.write(buffer, 0, bytesRead)
            }
            output.toByteArray()
        }
    }
}
