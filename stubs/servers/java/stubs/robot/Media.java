// Part of the robot stand-in written for this project (the robot is a device that cannot be had):
// the pictures, video and sound the stand-in robot makes. All bytes are generated here.
package stubs.robot;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * H.264 access units (Annex-B: SPS + PPS + IDR slice on key frames, a P slice otherwise) whose
 * SPS carries the picture size, JPEG pictures, and 16 kHz mono PCM sound.
 * <p>
 * The slices are syntactically plain (a slice header followed by generated filler); they carry
 * no decodable picture, which the app's decoder stand-in does not need: it reads the size from
 * the SPS and the NAL types.
 */
final class Media {

    static final int SAMPLE_RATE = 16000;
    /** 20 ms of 16-bit mono sound. */
    static final int AUDIO_FRAME_BYTES = SAMPLE_RATE / 50 * 2;

    private Media() {
    }

    /** One access unit of a width x height stream; frameNum counts frames since the last key frame. */
    static byte[] accessUnit(int width, int height, boolean key, int frameNum, long seed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (key) {
            nal(out, 0x67, sps(width, height));
            nal(out, 0x68, pps());
        }
        Bits slice = new Bits();
        slice.ue(0); // first_mb_in_slice
        slice.ue(key ? 7 : 5); // slice_type: I or P (all slices of the picture alike)
        slice.ue(0); // pic_parameter_set_id
        slice.u(frameNum & 0xF, 4); // frame_num (log2_max_frame_num = 4)
        if (key) {
            slice.ue(0); // idr_pic_id
        } else {
            slice.u(0, 1); // num_ref_idx_active_override_flag
            slice.u(0, 1); // ref_pic_list_modification_flag_l0
        }
        if (key) {
            slice.u(0, 1); // no_output_of_prior_pics_flag
            slice.u(0, 1); // long_term_reference_flag
        } else {
            slice.u(0, 1); // adaptive_ref_pic_marking_mode_flag
        }
        slice.se(0); // slice_qp_delta
        slice.ue(1); // disable_deblocking_filter_idc
        // Filler standing for the macroblock data, sized like a small coded picture.
        int filler = key ? 6000 + width / 4 : 600 + width / 16;
        long state = seed * 6364136223846793005L + 1442695040888963407L;
        for (int i = 0; i < filler; i++) {
            state = state * 6364136223846793005L + 1442695040888963407L;
            slice.u((int) (state >>> 56) & 0xFF, 8);
        }
        slice.trailing();
        nal(out, key ? 0x65 : 0x41, slice.bytes());
        return out.toByteArray();
    }

    /** Sequence parameter set (baseline profile) for a width x height picture. */
    static byte[] sps(int width, int height) {
        int mbWidth = (width + 15) / 16;
        int mbHeight = (height + 15) / 16;
        Bits b = new Bits();
        b.u(66, 8); // profile_idc: baseline
        b.u(0xC0, 8); // constraint_set0/1
        b.u(31, 8); // level_idc 3.1
        b.ue(0); // seq_parameter_set_id
        b.ue(0); // log2_max_frame_num_minus4
        b.ue(2); // pic_order_cnt_type
        b.ue(1); // max_num_ref_frames
        b.u(0, 1); // gaps_in_frame_num_value_allowed_flag
        b.ue(mbWidth - 1);
        b.ue(mbHeight - 1);
        b.u(1, 1); // frame_mbs_only_flag
        b.u(1, 1); // direct_8x8_inference_flag
        int cropRight = mbWidth * 16 - width;
        int cropBottom = mbHeight * 16 - height;
        if (cropRight > 0 || cropBottom > 0) {
            b.u(1, 1); // frame_cropping_flag (4:2:0: units of 2 pixels)
            b.ue(0);
            b.ue(cropRight / 2);
            b.ue(0);
            b.ue(cropBottom / 2);
        } else {
            b.u(0, 1);
        }
        b.u(0, 1); // vui_parameters_present_flag
        b.trailing();
        return b.bytes();
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.ue(0); // pic_parameter_set_id
        b.ue(0); // seq_parameter_set_id
        b.u(0, 1); // entropy_coding_mode_flag
        b.u(0, 1); // bottom_field_pic_order_in_frame_present_flag
        b.ue(0); // num_slice_groups_minus1
        b.ue(0); // num_ref_idx_l0_default_active_minus1
        b.ue(0); // num_ref_idx_l1_default_active_minus1
        b.u(0, 1); // weighted_pred_flag
        b.u(0, 2); // weighted_bipred_idc
        b.se(0); // pic_init_qp_minus26
        b.se(0); // pic_init_qs_minus26
        b.se(0); // chroma_qp_index_offset
        b.u(1, 1); // deblocking_filter_control_present_flag
        b.u(0, 1); // constrained_intra_pred_flag
        b.u(0, 1); // redundant_pic_cnt_present_flag
        b.trailing();
        return b.bytes();
    }

    /** Writes a start code, the NAL header byte and the payload with emulation prevention. */
    private static void nal(ByteArrayOutputStream out, int header, byte[] rbsp) {
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte value : rbsp) {
            int v = value & 0xFF;
            if (zeros >= 2 && v <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
    }

    /** A JPEG picture of width x height whose colours follow seed. */
    static byte[] jpeg(int width, int height, long seed) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        float hue = (seed % 360) / 360f;
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.4f, 0.9f),
                width, height, Color.getHSBColor((hue + 0.3f) % 1f, 0.6f, 0.3f)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.getHSBColor((hue + 0.5f) % 1f, 0.7f, 0.8f));
        int size = Math.max(8, height / 4);
        g.fillOval((int) (Math.abs(seed * 37) % Math.max(1, width - size)), height / 2 - size / 2, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** 20 ms of a 440 Hz tone starting at sample firstSample (16-bit little-endian PCM). */
    static byte[] tone(long firstSample) {
        byte[] pcm = new byte[AUDIO_FRAME_BYTES];
        for (int i = 0; i < AUDIO_FRAME_BYTES / 2; i++) {
            double t = (firstSample + i) / (double) SAMPLE_RATE;
            short s = (short) (Math.sin(2 * Math.PI * 440 * t) * 6000);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** The 34-byte frame info, little-endian, at the offsets the app reads. */
    static byte[] frameInfo(long index, long timestamp, int session, int type, int format,
                            int par1, int par2, int par3, int par4) {
        byte[] info = new byte[34];
        putInt(info, 0, (int) index);
        for (int i = 0; i < 8; i++) {
            info[4 + i] = (byte) (timestamp >> (8 * i));
        }
        putInt(info, 12, session);
        info[16] = (byte) type;
        info[17] = (byte) format;
        putInt(info, 18, par1);
        putInt(info, 22, par2);
        putInt(info, 26, par3);
        putInt(info, 30, par4);
        return info;
    }

    private static void putInt(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
        b[offset + 2] = (byte) (value >> 16);
        b[offset + 3] = (byte) (value >> 24);
    }

    /** Bit writer for the RBSP syntax (fixed-width and Exp-Golomb codes). */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        void u(int value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        void ue(int value) {
            long v = (long) value + 1;
            int len = 64 - Long.numberOfLeadingZeros(v);
            u(0, len - 1);
            for (int i = len - 1; i >= 0; i--) {
                u((int) ((v >> i) & 1), 1);
            }
        }

        void se(int value) {
            ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        void trailing() {
            u(1, 1);
            while (count != 0) {
                u(0, 1);
            }
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
