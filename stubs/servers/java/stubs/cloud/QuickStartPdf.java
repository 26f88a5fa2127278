// Stands in for the app's cloud server (the quick-start manual it hosts); written for this project, not the real server.
package stubs.cloud;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the one-page quick-start PDF served at static/quick_start.pdf. The file is plain
 * PDF 1.4 with the standard Helvetica font; the cross-reference table holds the real byte
 * offset of every object.
 */
final class QuickStartPdf {

    private static final String[] LINES = {
            "1. Charge the robot until its light turns solid.",
            "2. Install the app and create an account with your e-mail address.",
            "3. Turn the robot on and join its Wi-Fi hotspot from your phone.",
            "4. In the app, choose Add Robot and pick your home Wi-Fi network.",
            "5. Wait until the app shows that the robot is bound to your account.",
            "6. Drive the robot, watch live video and set up patrols from the home screen.",
    };

    private QuickStartPdf() {
    }

    static byte[] build() {
        StringBuilder content = new StringBuilder();
        content.append("BT /F1 24 Tf 72 720 Td (Quick Start Guide) Tj ET\n");
        content.append("BT /F1 12 Tf 72 680 Td 20 TL");
        for (String line : LINES) {
            content.append(" (").append(escape(line)).append(") Tj T*");
        }
        content.append(" ET");
        String stream = content.toString();

        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792]"
                + " /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        objects.add("<< /Length " + stream.getBytes(StandardCharsets.US_ASCII).length + " >>\nstream\n"
                + stream + "\nendstream");

        // Every character is ASCII, so a character count is a byte offset.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append('\n');
        pdf.append("0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\n");
        pdf.append("startxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
