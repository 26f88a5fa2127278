package com.evrino.rollereye.tensorflow.tflite;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import org.tensorflow.lite.Interpreter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SSD-style object detector on TensorFlow Lite (a model exported with the TFLite detection
 * post-processing op).
 * <p>
 * Input: one inputSize × inputSize RGB image; uint8 values for a quantised model, otherwise
 * floats normalised to −1..1 with mean and std 127.5.
 * Outputs, in this order: 0 = locations [1][N][4] (top, left, bottom, right, each 0..1),
 * 1 = classes [1][N] (class index), 2 = scores [1][N] (0..1), 3 = count [1] (valid entries).
 * recognizeImage returns every valid entry with its label and its box in input pixels; choosing
 * by score is left to the caller.
 */
public class TFLiteObjectDetectionAPIModel implements Classifier {

    private static final String TAG = "TFLiteObjectDetection";

    /** Prefix the app uses for file names inside the APK's assets. */
    private static final String ASSET_PREFIX = "file:///android_asset/";

    /** Placeholder that TFLite label maps put on the first line for the background class. */
    private static final String BACKGROUND_LABEL = "???";

    private static final float IMAGE_MEAN = 127.5f;
    private static final float IMAGE_STD = 127.5f;
    private static final int NUM_THREADS = 4;

    private int inputSize;
    private boolean isModelQuantized;
    /** Number of detection slots the model outputs (N). */
    private int numDetections;
    /** Added to a class index to find its line in the label file. */
    private int labelOffset;
    private final List<String> labels = new ArrayList<>();

    private int[] intValues;
    private ByteBuffer imgData;
    private Interpreter tfLite;

    private TFLiteObjectDetectionAPIModel() {
    }

    /**
     * Loads the model and the labels and builds the interpreter.
     *
     * @param assetManager  the app's assets
     * @param modelFilename model file in assets; it must be stored uncompressed so it can be
     *                      memory-mapped
     * @param labelFilename label file in assets, with or without the file:///android_asset/
     *                      prefix; one label per line
     * @param inputSize     width and height of the square model input
     * @param isQuantized   true for a uint8 input, false for a float input
     * @throws IOException when the model or label file cannot be read, or when the TensorFlow
     *                     Lite runtime (including its native library) cannot create an
     *                     interpreter for the model
     */
    public static Classifier create(
            final AssetManager assetManager,
            final String modelFilename,
            final String labelFilename,
            final int inputSize,
            final boolean isQuantized)
            throws IOException {
        final TFLiteObjectDetectionAPIModel d = new TFLiteObjectDetectionAPIModel();

        d.readLabels(assetManager, labelFilename);

        final MappedByteBuffer model = loadModelFile(assetManager, modelFilename);
        try {
            final Interpreter.Options options = new Interpreter.Options();
            options.setNumThreads(NUM_THREADS);
            d.tfLite = new Interpreter(model, options);
            // Output 0 is [1][N][4]; its second dimension is the number of detection slots.
            final int[] locationShape = d.tfLite.getOutputTensor(0).shape();
            if (locationShape.length != 3 || locationShape[2] != 4) {
                d.tfLite.close();
                throw new IOException("Not a detection model, output 0 has shape "
                        + Arrays.toString(locationShape) + ": " + modelFilename);
            }
            d.numDetections = locationShape[1];
        } catch (RuntimeException | LinkageError e) {
            // The runtime reports a bad model with IllegalArgumentException and a missing native
            // library with UnsatisfiedLinkError (a missing runtime jar would be
            // NoClassDefFoundError); all mean that no detector can be built, and the caller
            // handles that case through IOException.
            throw new IOException("TensorFlow Lite could not load " + modelFilename, e);
        }

        d.inputSize = inputSize;
        d.isModelQuantized = isQuantized;
        final int numBytesPerChannel = isQuantized ? 1 : 4;
        d.imgData = ByteBuffer.allocateDirect(inputSize * inputSize * 3 * numBytesPerChannel);
        d.imgData.order(ByteOrder.nativeOrder());
        d.intValues = new int[inputSize * inputSize];
        return d;
    }

    /**
     * Memory-maps the model file from the assets.
     */
    private static MappedByteBuffer loadModelFile(AssetManager assets, String modelFilename)
            throws IOException {
        final AssetFileDescriptor fileDescriptor = assets.openFd(stripAssetPrefix(modelFilename));
        try (FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
             FileChannel fileChannel = inputStream.getChannel()) {
            return fileChannel.map(
                    FileChannel.MapMode.READ_ONLY,
                    fileDescriptor.getStartOffset(),
                    fileDescriptor.getDeclaredLength());
        } finally {
            fileDescriptor.close();
        }
    }

    /**
     * Reads the label file, one label per line. A label map whose first line is the "???"
     * background placeholder is indexed from its second line, because the detector's class
     * index 0 is the first real class.
     */
    private void readLabels(AssetManager assets, String labelFilename) throws IOException {
        try (InputStream labelsInput = assets.open(stripAssetPrefix(labelFilename));
             BufferedReader br = new BufferedReader(new InputStreamReader(labelsInput, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                labels.add(line.trim());
            }
        }
        labelOffset = (!labels.isEmpty() && BACKGROUND_LABEL.equals(labels.get(0))) ? 1 : 0;
        Log.i(TAG, "labels: " + labels.size() + ", offset " + labelOffset);
    }

    private static String stripAssetPrefix(String fileName) {
        return fileName.startsWith(ASSET_PREFIX) ? fileName.substring(ASSET_PREFIX.length()) : fileName;
    }

    /**
     * Runs the detector. The bitmap must be at least inputSize × inputSize; its top-left
     * inputSize × inputSize pixels are used (the caller passes a bitmap of exactly that size).
     */
    @Override
    public List<Recognition> recognizeImage(final Bitmap bitmap) {
        bitmap.getPixels(intValues, 0, inputSize, 0, 0, inputSize, inputSize);

        imgData.rewind();
        for (int i = 0; i < inputSize; ++i) {
            for (int j = 0; j < inputSize; ++j) {
                final int pixelValue = intValues[i * inputSize + j];
                final int r = (pixelValue >> 16) & 0xFF;
                final int g = (pixelValue >> 8) & 0xFF;
                final int b = pixelValue & 0xFF;
                if (isModelQuantized) {
                    imgData.put((byte) r);
                    imgData.put((byte) g);
                    imgData.put((byte) b);
                } else {
                    imgData.putFloat((r - IMAGE_MEAN) / IMAGE_STD);
                    imgData.putFloat((g - IMAGE_MEAN) / IMAGE_STD);
                    imgData.putFloat((b - IMAGE_MEAN) / IMAGE_STD);
                }
            }
        }

        final float[][][] outputLocations = new float[1][numDetections][4];
        final float[][] outputClasses = new float[1][numDetections];
        final float[][] outputScores = new float[1][numDetections];
        final float[] outputCount = new float[1];

        final Object[] inputArray = {imgData};
        final Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, outputLocations);
        outputMap.put(1, outputClasses);
        outputMap.put(2, outputScores);
        outputMap.put(3, outputCount);
        tfLite.runForMultipleInputsOutputs(inputArray, outputMap);

        // The count output says how many of the N slots hold real detections.
        final int count = Math.max(0, Math.min(numDetections, (int) outputCount[0]));
        final List<Recognition> recognitions = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            final RectF detection =
                    new RectF(
                            outputLocations[0][i][1] * inputSize,
                            outputLocations[0][i][0] * inputSize,
                            outputLocations[0][i][3] * inputSize,
                            outputLocations[0][i][2] * inputSize);
            final int classIndex = (int) outputClasses[0][i];
            final int labelIndex = classIndex + labelOffset;
            final String title = (labelIndex >= 0 && labelIndex < labels.size())
                    ? labels.get(labelIndex) : String.valueOf(classIndex);
            recognitions.add(new Recognition("" + i, title, outputScores[0][i], detection));
        }
        return recognitions;
    }
}
