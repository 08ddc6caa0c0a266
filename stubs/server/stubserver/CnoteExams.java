package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for the exam face check of the cnote REST API (user/check-face-photo of
 * data/remote/ActionContract): the computer-based exams, whose QR codes lead to their face check
 * page, and the check of a photo taken at an exam against the student's approved face photo
 * (CnoteProfile, stored on the face photo host). There is no face recognition here: two pictures
 * count as one face when they look alike once both are scaled down to 8 x 8 pixels.
 *
 * Admin API (what the exam office does; tests call these):
 * <pre>
 *   Exam exam(name)    an exam; exam.code() is the text of its QR code
 *   find: exam.checks  user id to whether the user's photo passed
 * </pre>
 * The answer is {status, msg}: status 1 passed, 0 not, msg what the student is told.
 */
public final class CnoteExams implements Area {

    /** The mean difference of two scaled-down pictures, per colour channel, up to which they match. */
    static final int ALIKE = 24;

    public static final class Exam {
        public final int id;
        public final String name;
        private final String host;
        /** User id to whether the user's photo passed the last check. */
        public final Map<Integer, Boolean> checks = new LinkedHashMap<>();

        Exam(int id, String name, String host) {
            this.id = id;
            this.name = name;
            this.host = host;
        }

        /** The text of the exam's QR code: the address of its face check page. */
        public String code() {
            return host + "exam/faceRecognize.html?examId=" + id;
        }
    }

    private final CnoteServer server;
    private final FileServer files;
    private final List<Exam> exams = new ArrayList<>();
    private int nextId = 1;

    public CnoteExams(CnoteServer server, FileServer files) {
        this.server = server;
        this.files = files;
        server.on("POST", "user/check-face-photo", this::checkFacePhoto);
    }

    public synchronized Exam exam(String name) {
        Exam e = new Exam(nextId++, name, server.url());
        exams.add(e);
        return e;
    }

    @Override
    public synchronized void reset() {
        exams.clear();
        nextId = 1;
    }

    /** Multipart exam_id and file (the photo taken now). */
    private void checkFacePhoto(Req req) {
        Accounts.Account user = req.requireUser();
        String examId = req.form("exam_id");
        Req.Part file = req.part("file");
        Exam exam = null;
        synchronized (this) {
            for (Exam e : exams) {
                if (String.valueOf(e.id).equals(examId)) exam = e;
            }
        }
        if (exam == null) {
            req.json(reply(0, "考试不存在"));
            return;
        }
        CnoteProfile.Face face = server.area(CnoteProfile.class).face(user.id);
        if (face == null || !"1".equals(face.status)) {
            req.json(reply(0, "人脸照片未审核，无法验证"));
            return;
        }
        if (file == null || file.data.length == 0) {
            req.json(reply(0, "请上传照片"));
            return;
        }
        boolean same = alike(files.facePhoto(face.userImage).data, file.data);
        synchronized (this) {
            exam.checks.put(user.id, same);
        }
        req.json(same ? reply(1, "人脸验证通过") : reply(0, "人脸比对不一致，验证未通过"));
    }

    private static Map<String, Object> reply(int status, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("msg", msg);
        return m;
    }

    /** Whether the two pictures look alike at 8 x 8 pixels; a picture that does not decode does not. */
    static boolean alike(byte[] a, byte[] b) {
        int[] x = small(a);
        int[] y = small(b);
        if (x == null || y == null) return false;
        long diff = 0;
        for (int i = 0; i < x.length; i++) diff += Math.abs(x[i] - y[i]);
        return diff / x.length <= ALIKE;
    }

    /** The mean red, green and blue of each cell of an 8 x 8 grid over the picture, or null. */
    private static int[] small(byte[] data) {
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
        if (img == null) return null;
        int[] cells = new int[8 * 8 * 3];
        int w = img.getWidth(), h = img.getHeight();
        for (int cy = 0; cy < 8; cy++) {
            for (int cx = 0; cx < 8; cx++) {
                long r = 0, g = 0, bl = 0, n = 0;
                for (int y = cy * h / 8; y < Math.max((cy + 1) * h / 8, cy * h / 8 + 1) && y < h; y++) {
                    for (int x = cx * w / 8; x < Math.max((cx + 1) * w / 8, cx * w / 8 + 1) && x < w; x++) {
                        int rgb = img.getRGB(x, y);
                        r += (rgb >> 16) & 0xff;
                        g += (rgb >> 8) & 0xff;
                        bl += rgb & 0xff;
                        n++;
                    }
                }
                int i = (cy * 8 + cx) * 3;
                cells[i] = (int) (r / n);
                cells[i + 1] = (int) (g / n);
                cells[i + 2] = (int) (bl / n);
            }
        }
        return cells;
    }
}
