// Stand-in for the trained face models det_500m.onnx (SCRFD detector) and w600k_mbf.onnx (ArcFace
// recognizer), which can't be had here. It writes two untrained ONNX models with the inputs and
// outputs that InsightFaceEngine reads, computing from the pixels with real ONNX operators:
// - the detector scores each 8x8 cell (stride 8, two anchors a cell) by its brightness, and each
//   cell's box reaches to the edges of the bright run it lies in, so a bright or coloured square on a
//   dark ground is found as one face with its box around it;
// - the recognizer pools the crop into a 4x4 colour pattern and removes its mean, so crops of the
//   same square match and squares of different colours don't.
// Usage: java stubs/FaceModelGenerator.java <folder>
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Writes two ONNX files with the input names and shapes that the app's engine loads, but their
 * graphs only measure brightness and colour from the pixels and carry no trained weights.
 */
public class FaceModelGenerator {
    static final int DET = 640, STRIDE = 8, CELLS = DET / STRIDE, ANCHORS = CELLS * CELLS * 2;
    static final int RECOG = 112, POOL = 28;

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args[0]);
        Files.createDirectories(dir);
        Files.write(dir.resolve("det_500m.onnx"), detector());
        Files.write(dir.resolve("w600k_mbf.onnx"), recognizer());
    }

    static byte[] detector() {
        Graph g = new Graph();
        g.input("input", 1, 3, DET, DET);
        String bright = g.op("ReduceMax", new Pb[] {ints("axes", 1), num("keepdims", 1)}, "input");
        String cell = g.op("AveragePool", new Pb[] {ints("kernel_shape", STRIDE, STRIDE), ints("strides", STRIDE, STRIDE)}, bright);
        String score = g.op("Sigmoid", null, g.op("Mul", null, cell, g.scalar(8f)));
        String bright01 = g.op("Cast", new Pb[] {num("to", 1)}, g.op("Greater", null, cell, g.scalar(-0.1f)));
        String dark = g.op("Sub", null, g.scalar(1f), bright01);

        float[] index = new float[CELLS];
        for (int i = 0; i < CELLS; i++) index[i] = i;
        long[] row = {1, 1, 1, CELLS}, column = {1, 1, CELLS, 1};
        String left = g.back(dark, index, row, new long[] {1, CELLS}, new long[] {0, CELLS - 1, 0, 0});
        String top = g.back(dark, index, column, new long[] {CELLS, 1}, new long[] {CELLS - 1, 0, 0, 0});
        String right = g.forward(dark, index, row, new long[] {1, CELLS}, new long[] {0, 0, 0, CELLS - 1});
        String bottom = g.forward(dark, index, column, new long[] {CELLS, 1}, new long[] {0, 0, CELLS - 1, 0});

        // Cells in row-major order, each given twice (two anchors), as the engine's loop reads them.
        String boxes = g.op("Concat", new Pb[] {num("axis", 1)}, left, top, right, bottom);
        String perCell = g.op("Transpose", new Pb[] {ints("perm", 1, 0)}, g.reshape(boxes, 4, CELLS * CELLS));
        // Only the stride-8 score and box outputs are written, 80 × 80 cells × 2 = 12800 anchors,
        // whereas the released SCRFD det_500m also has stride-16 and stride-32 levels and keypoint
        // outputs.
        g.output(g.reshape(g.op("Concat", new Pb[] {num("axis", 1)}, perCell, perCell), 1, ANCHORS, 4), "bbox_8", 1, ANCHORS, 4);
        String scores = g.reshape(score, CELLS * CELLS, 1);
        g.output(g.reshape(g.op("Concat", new Pb[] {num("axis", 1)}, scores, scores), 1, ANCHORS, 1), "score_8", 1, ANCHORS, 1);
        return g.model();
    }

    static byte[] recognizer() {
        Graph g = new Graph();
        g.input("input.1", 1, 3, RECOG, RECOG);
        String pooled = g.op("AveragePool", new Pb[] {ints("kernel_shape", POOL, POOL), ints("strides", POOL, POOL)}, "input.1");
        int size = 3 * (RECOG / POOL) * (RECOG / POOL);
        String pattern = g.reshape(pooled, 1, size);
        String mean = g.op("ReduceMean", new Pb[] {ints("axes", 1), num("keepdims", 1)}, pattern);
        // The embedding holds 3 colours × 4 × 4 cells = 48 values, whereas w600k_mbf gives 512.
        g.output(g.op("Sub", null, pattern, mean), "embedding", 1, size);
        return g.model();
    }

    static Pb num(String name, long value) {
        return new Pb().str(1, name).num(3, value).num(20, 2);
    }

    static Pb ints(String name, long... values) {
        Pb a = new Pb().str(1, name);
        for (long v : values) a.num(8, v);
        return a.num(20, 7);
    }

    /** A graph under construction: nodes, constants, one input and its outputs. */
    static final class Graph {
        final Pb graph = new Pb().str(2, "stand-in");
        int names;

        String op(String type, Pb[] attributes, String... inputs) {
            String out = "t" + names++;
            Pb node = new Pb();
            for (String in : inputs) node.str(1, in);
            node.str(2, out).str(4, type);
            if (attributes != null) for (Pb a : attributes) node.msg(5, a);
            graph.msg(1, node);
            return out;
        }

        String constant(int dataType, byte[] raw, long... dims) {
            String name = "c" + names++;
            Pb tensor = new Pb();
            for (long d : dims) tensor.num(1, d);
            graph.msg(5, tensor.num(2, dataType).str(8, name).bytes(9, raw));
            return name;
        }

        String scalar(float value) {
            return floats(new float[] {value});
        }

        String floats(float[] values, long... dims) {
            ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
            for (float v : values) b.putFloat(v);
            return constant(1, b.array(), dims);
        }

        String reshape(String in, long... shape) {
            ByteBuffer b = ByteBuffer.allocate(8 * shape.length).order(ByteOrder.LITTLE_ENDIAN);
            for (long s : shape) b.putLong(s);
            return op("Reshape", null, in, constant(7, b.array(), shape.length));
        }

        /** Cells from each cell back to the start of its bright run: index - lastDark - 1. */
        String back(String dark, float[] index, long[] dims, long[] kernel, long[] pads) {
            float[] plusOne = index.clone();
            for (int i = 0; i < plusOne.length; i++) plusOne[i] += 1;
            String marked = op("Sub", null, op("Mul", null, dark, floats(plusOne, dims)), scalar(1f));
            String lastDark = op("MaxPool", new Pb[] {ints("kernel_shape", kernel), ints("pads", pads)}, marked);
            return op("Sub", null, op("Sub", null, floats(index, dims), lastDark), scalar(1f));
        }

        /** Cells from each cell forward to the end of its bright run: nextDark - index. */
        String forward(String dark, float[] index, long[] dims, long[] kernel, long[] pads) {
            float[] toEnd = new float[index.length];
            for (int i = 0; i < toEnd.length; i++) toEnd[i] = CELLS - index[i];
            String marked = op("Sub", null, op("Mul", null, dark, floats(toEnd, dims)), scalar(CELLS));
            String nextDark = op("Neg", null, op("MaxPool", new Pb[] {ints("kernel_shape", kernel), ints("pads", pads)}, marked));
            return op("Sub", null, nextDark, floats(index, dims));
        }

        void input(String name, long... dims) {
            graph.msg(11, valueInfo(name, dims));
        }

        void output(String from, String name, long... dims) {
            graph.msg(1, new Pb().str(1, from).str(2, name).str(4, "Identity"));
            graph.msg(12, valueInfo(name, dims));
        }

        static Pb valueInfo(String name, long... dims) {
            Pb shape = new Pb();
            for (long d : dims) shape.msg(1, new Pb().num(1, d));
            return new Pb().str(1, name).msg(2, new Pb().msg(1, new Pb().num(1, 1).msg(2, shape)));
        }

        byte[] model() {
            return new Pb().num(1, 7).str(2, "stubs/FaceModelGenerator").msg(7, graph)
                    .msg(8, new Pb().str(1, "").num(2, 13)).toBytes();
        }
    }

    /** Protocol Buffers wire format, as much of it as the ONNX file format needs. */
    static final class Pb {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Pb varint(long v) {
            while ((v & ~0x7FL) != 0) {
                out.write((int) ((v & 0x7F) | 0x80));
                v >>>= 7;
            }
            out.write((int) v);
            return this;
        }

        Pb num(int field, long value) {
            return varint(field << 3).varint(value);
        }

        Pb bytes(int field, byte[] data) {
            varint((field << 3) | 2).varint(data.length);
            out.writeBytes(data);
            return this;
        }

        Pb str(int field, String s) {
            return bytes(field, s.getBytes(StandardCharsets.UTF_8));
        }

        Pb msg(int field, Pb message) {
            return bytes(field, message.toBytes());
        }

        byte[] toBytes() {
            return out.toByteArray();
        }
    }
}
