/*
 * PrinterStandIn: a plain stand-in for the Wi-Fi 3D printer, written for this project's
 * runs and tests. It is not the printer's firmware and copies none of it: it speaks the text
 * protocol the app's code uses (see shared/PRINTER-PROTOCOL.md and sockets/Client.java) and
 * computes every reply from its own state: who holds control, the card (a folder on disk), one
 * print job that advances with time, a nozzle that heats and cools, the Z offset and the filament
 * loader.
 *
 *   java stubs/printer/PrinterStandIn.java [port] [card folder]     (defaults: 8888 stubs/printer/card)
 *   console lines: in | out | fail | quit
 *
 * Wire rules, taken from Client.Rec: a command is text ending in '\n' (a jog "G91\r\nG1 Z0.05
 * F1000\r\nG90\n" is one command); each reply frame is written on its own, flushed, with
 * TCP_NODELAY and about 100 ms before the next frame on that connection. Listens on 127.0.0.1 only.
 *
 * Times below are simulated seconds; setTimeScale(10) runs the simulation ten times faster (the
 * 100 ms gap between frames stays real).
 */
package printer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterStandIn {
    static final double AMBIENT = 25, HEAT_RATE = 45, COOL_TAU = 10; // °C, °C per s, s
    static final double HOMING_S = 1.5, LEVELLING_S = 1.5, PRINT_S = 15;
    static final double FEED_S = 8, EXTRUDE_S = 5, WARMUP_S = 3, STORE_S = 0.5;
    static final int PRINT_TARGET = 200;       // when the G-code sets no M104/M109 S
    static final long EMPTY_FILE_TOTAL = 1000; // an empty file (the sample built-ins) counts as 1000 bytes
    static final int CHUNK = 8192;
    static final long FRAME_GAP_MS = 100, TICK_MS = 100;
    static final String VERSION = "FV:1.0.0-standin;PV:1";

    enum Phase { HEATING, HOMING, LEVELLING, PRINTING, DONE }

    /** The one print job; after it ends it stays as DONE so M35 keeps reporting total/total. */
    static final class Job {
        String name; boolean builtIn; String owner; Conn conn; long total; int target;
        Phase phase = Phase.HEATING; double phaseStart, nextHot, printed; boolean paused;
        boolean active() { return phase != Phase.DONE; }
        long done() { return phase == Phase.DONE ? total : Math.min(total, (long) Math.floor(total * printed / PRINT_S)); }
    }

    private record Timed(double due, Runnable action) {}

    private final int requestedPort;
    private final File card;
    private ServerSocket server;
    private Thread acceptThread, clockThread;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final List<String> received = new ArrayList<>();
    private volatile double timeScale = 1;
    private volatile boolean verbose, running, oneFrameReplies;
    private final List<String> unanswered = new CopyOnWriteArrayList<>();
    private int connCount;

    // State, guarded by this.
    private String holder; private Conn holderConn;
    private boolean cardIn = true, cardFailed;
    private double now, temp = AMBIENT, target;
    private boolean heaterStalled;
    private Job job;
    private Conn heatConn; private int heatTarget; private double nextHeat;
    private Conn feedConn; private double feedEnd, nextFeed;
    private double zSaved = 0, zCurrent = 0;
    private boolean relative;
    private final double[] pos = new double[4]; // X Y Z E
    private final List<Timed> timed = new ArrayList<>();

    public PrinterStandIn(int port, File cardFolder) { this.requestedPort = port; this.card = cardFolder; }

    // ---------------------------------------------------------------- API for runs and tests

    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        running = true;
        acceptThread = new Thread(this::acceptLoop, "printer-accept");
        clockThread = new Thread(this::clockLoop, "printer-clock");
        acceptThread.setDaemon(true);
        clockThread.setDaemon(true);
        acceptThread.start();
        clockThread.start();
        log("listening on 127.0.0.1:" + getPort() + ", card " + card.getAbsolutePath());
    }

    public int getPort() { return server.getLocalPort(); }

    public void stop() {
        running = false;
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        for (Conn c : conns) c.close();
        if (clockThread != null) clockThread.interrupt();
    }

    public synchronized void insertCard() { cardIn = true; cardFailed = false; toAll("BEGSDCINSERTEDENDSDC"); }

    public synchronized void removeCard() {
        cardIn = false; cardFailed = false;
        if (job != null && job.active()) { log("card out: job aborted"); job = null; heaterOffUnlessLoading(); }
        toAll("BEGSDCREMOVEDENDSDC");
    }

    public synchronized void failCard() { cardFailed = true; toAll("BEGSDCINITFAILENDSDC"); }

    /** Commands received so far, oldest first, as sent without the final '\n'. */
    public List<String> received() { synchronized (received) { return new ArrayList<>(received); } }

    /** Simulated seconds per real second (1 = real time). */
    public void setTimeScale(double scale) { timeScale = scale; }

    public void setVerbose(boolean on) { verbose = on; }

    /** A heater fault: from now on the nozzle no longer rises towards its target. */
    public synchronized void stallHeater() { heaterStalled = true; }

    /** Short replies whole in one frame: the M45 list, and M33 files of up to 8 KB with both markers. */
    public void setOneFrameReplies(boolean on) { oneFrameReplies = on; }

    /** A busy or faulty printer: commands with this word (e.g. "M68") get no reply from now on. */
    public void leaveUnanswered(String word) { unanswered.add(word); }

    /** Id of the phone holding control, or null. */
    public synchronized String holder() { return holder; }

    // ---------------------------------------------------------------- connections

    final class Conn {
        final Socket socket; final int num; String id;
        final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
        volatile boolean open = true;

        Conn(Socket socket, int num) { this.socket = socket; this.num = num; }

        void send(String frame) { send(frame.getBytes(StandardCharsets.UTF_8)); }
        void send(byte[] frame) { if (open) out.add(frame); }

        void readLoop() {
            try (InputStream in = socket.getInputStream()) {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                StringBuilder block = null; // a G91 ... G90 jog joined with \r\n
                int b;
                while ((b = in.read()) != -1) {
                    if (b != '\n') { line.write(b); continue; }
                    String text = line.toString(StandardCharsets.UTF_8);
                    line.reset();
                    boolean crlf = text.endsWith("\r");
                    if (crlf) text = text.substring(0, text.length() - 1);
                    if (block == null && crlf && text.trim().equals("G91")) { block = new StringBuilder(text); continue; }
                    if (block != null) {
                        block.append("\r\n").append(text);
                        if (crlf && !text.trim().equals("G90")) continue;
                        text = block.toString();
                        block = null;
                    }
                    if (!text.isBlank()) command(this, text);
                }
            } catch (IOException ignored) {
            } finally {
                close();
            }
        }

        void sendLoop() {
            try {
                OutputStream os = socket.getOutputStream();
                while (open) {
                    byte[] f = out.poll(200, TimeUnit.MILLISECONDS);
                    if (f == null) continue;
                    // Like a printer on Wi-Fi, no frame comes back sooner than the gap.
                    Thread.sleep(FRAME_GAP_MS);
                    os.write(f);
                    os.flush();
                    log("#" + num + " -> " + show(f));
                }
            } catch (IOException | InterruptedException ignored) {
                close();
            }
        }

        void close() {
            if (!open) return;
            open = false;
            try { socket.close(); } catch (IOException ignored) { }
            conns.remove(this);
            closed(this);
            log("#" + num + " closed");
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                Conn c;
                synchronized (this) { c = new Conn(s, ++connCount); }
                conns.add(c);
                log("#" + c.num + " connected from " + s.getRemoteSocketAddress());
                Thread r = new Thread(c::readLoop, "printer-read-" + c.num), w = new Thread(c::sendLoop, "printer-send-" + c.num);
                r.setDaemon(true); w.setDaemon(true);
                r.start(); w.start();
            } catch (IOException e) {
                if (running) log("accept: " + e);
            }
        }
    }

    private synchronized void closed(Conn c) {
        if (c == holderConn) { log("control released: " + holder + " disconnected"); holder = null; holderConn = null; }
        if (c == heatConn) heatConn = null;
        if (c == feedConn) feedConn = null;
    }

    private void toAll(String frame) { for (Conn c : conns) c.send(frame); }

    // ---------------------------------------------------------------- commands

    private static final Pattern WORD = Pattern.compile("^([MG])(\\d+)(.*)$", Pattern.DOTALL);

    private synchronized void command(Conn c, String text) {
        synchronized (received) { received.add(text); }
        log("#" + c.num + " <- " + text.replace("\r\n", "\\r\\n"));
        if (text.contains("\r\n")) { for (String l : text.split("\r\n")) gcode(l.trim()); return; }
        Matcher m = WORD.matcher(text.trim());
        if (!m.matches()) { log("unknown command: " + text); return; }
        String word = m.group(1) + Integer.parseInt(m.group(2)), rest = m.group(3).trim();
        boolean busy = job != null && job.active();
        if (unanswered.contains(word)) { log("left unanswered: " + text); return; }
        switch (word) {
            case "M37" -> control(c, rest);
            case "M118" -> c.send("BEGVER" + VERSION + "ENDVER");
            case "M68" -> c.send(String.format("BEGPRT_%d_%d_%d_%d_%sENDPRT", statusCode(), busy && job.paused ? 1 : 0,
                    cardOk() ? 1 : 0, busy && job.builtIn ? 1 : 0, busy ? job.name : "NULL"));
            case "M43" -> c.send(!cardOk() ? "BEGFNRCARDFAILENDFNR" : busy ? "BEGFNRPRINTINGENDFNR"
                    : "BEGDEN" + countFiles(new File(card, "default")) + "ENDDEN");
            case "M851" -> c.send("BEGZPO" + fmt(zSaved) + "ENDZPO");
            case "M854" -> c.send("BEGZSO" + fmt(zCurrent) + "ENDZSO");
            case "M45" -> offlineFiles(c);
            case "M33" -> fetchFile(c, rest);
            case "M62" -> startJob(c, rest);
            case "M35" -> c.send(job == null ? "BEGPRGSD_NOT_PRINTINGENDPRG" : "BEGPRG" + job.done() + "/" + job.total + "ENDPRG");
            case "M25" -> {
                if (printing()) { job.paused = true; c.send("BEGPASPASUEDENDPAS"); } else c.send("BEGPASPASERRENDPAS");
            }
            case "M24" -> { if (printing()) job.paused = false; }
            case "M0" -> stopJob(c);
            case "M113" -> loadHeat(c, rest);
            case "M108" -> { heatConn = null; if (!busy) target = 0; c.send("BEGKPHABORTEDENDKPH"); }
            case "M596" -> c.send(busy ? "BEGLMRPRINTINGENDLMR" : "BEGLMRREADIEDENDLMR");
            case "M598" -> {
                if (busy) { c.send("BEGLMRPRINTINGENDLMR"); break; }
                feedConn = c; feedEnd = now + FEED_S; nextFeed = now + 2;
                c.send("BEGLDMLOADINGENDLDM");
            }
            case "M599" -> { feedConn = null; heatConn = null; if (!busy) target = 0; c.send("BEGLDMLOADEDENDLDM"); }
            case "M615", "M612" -> {
                if (!printing()) { c.send("BEGPASPASERRENDPAS"); break; }
                Job j = job;
                j.paused = true;
                c.send("BEGPASEREADYENDPAS");
                if (word.equals("M615")) c.send("BEGPASEXTRUDENDPAS");
                later(EXTRUDE_S, () -> { if (job == j) c.send("BEGPASTIMEOVERENDPAS"); });
            }
            case "M613" -> {
                if (printing()) { job.paused = false; c.send("BEGPASERESUMENDPAS"); } else c.send("BEGPASPASERRENDPAS");
            }
            case "M36" -> c.send("BEGTMP" + Math.round(temp) + "/" + Math.round(target) + "ENDTMP");
            case "M5" -> {
                if (busy) { c.send("BEGLEVPRINTINGENDLEV"); break; }
                zCurrent = zSaved;
                c.send("BEGLEVWARMUPBENDLEV");
                later(WARMUP_S, () -> c.send("BEGLEVWARMUPEENDLEV"));
            }
            case "M6", "M9" -> {
                if (busy) { c.send("BEGLEVPRINTINGENDLEV"); break; }
                if (word.equals("M6")) zSaved = zCurrent; else zCurrent = zSaved;
                c.send("BEGLEVSTSTORENDLEV");
                later(STORE_S, () -> c.send("BEGLEVENSTORENDLEV"));
            }
            case "G27" -> { c.send("BEGHOMHOMINGENDHOM"); later(HOMING_S, () -> { Arrays.fill(pos, 0, 3, 0); c.send("BEGHOMHOMEDENDHOM"); }); }
            case "G0", "G1", "G90", "G91" -> gcode(text.trim());
            default -> log("unknown command: " + text);
        }
    }

    /** M37 S1 H<id> takes control, M37 S0 H<id> releases the control <id> holds. */
    private void control(Conn c, String rest) {
        int h = rest.indexOf('H');
        String id = h < 0 ? "" : rest.substring(h + 1).trim();
        boolean take = rest.startsWith("S1");
        if (take) {
            c.id = id;
            if (job != null && (job.phase == Phase.HEATING || job.phase == Phase.HOMING || job.phase == Phase.LEVELLING)) {
                c.send("BEGCTL6_Con_Fail_" + job.owner.toLowerCase(Locale.ROOT) + " ctlingENDCTL");
            } else if (holder == null || holder.equalsIgnoreCase(id)) {
                holder = id; holderConn = c;
                c.send("BEGCTL0_ConSucENDCTL");
            } else {
                c.send("BEGCTL9_Con_Fai_" + holder + " ctlingENDCTL");
            }
        } else if (holder != null && holder.equalsIgnoreCase(id)) {
            Conn old = holderConn;
            holder = null; holderConn = null;
            c.send("BEGCTL1_DisConSucENDCTL");
            if (old != null && old != c) old.send("BEGCTL1_DisConSucENDCTL"); // the holder is pushed out
        } else {
            c.send("BEGCTL3_DisConFail_noENDCTL");
        }
    }

    private void offlineFiles(Conn c) {
        if (!cardOk()) { c.send("BEGSLICARDFAILENDSLI"); return; }
        File[] files = card.listFiles(f -> f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".gcode"));
        List<String> names = new ArrayList<>();
        for (File f : files == null ? new File[0] : files) names.add(f.getName());
        names.sort(null);
        if (oneFrameReplies) { c.send("BEGOFL" + String.join(",", names) + "ENDOFL"); return; }
        byte[] all = ("BEGOFL" + String.join(",", names)).getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < all.length; i += CHUNK) c.send(Arrays.copyOfRange(all, i, Math.min(all.length, i + CHUNK)));
        c.send("ENDOFL");
    }

    /** M33/<file>: BEGPNG + up to 8 KB, further 8 KB frames, the last one ending with ENDPNG. */
    private void fetchFile(Conn c, String rest) {
        if (!cardOk()) { c.send("BEGSFDCARDFAILENDSFD"); return; }
        File f = resolve(rest);
        byte[] data;
        try { data = f == null ? null : Files.readAllBytes(f.toPath()); } catch (IOException e) { data = null; }
        if (data == null) { c.send("BEGSFDOPENFAILENDSFD"); return; }
        String tag = f.getName().toLowerCase(Locale.ROOT).endsWith(".png") ? "PNG" : "TXT";
        if (oneFrameReplies && data.length <= CHUNK) {
            c.send(concat(concat(("BEG" + tag).getBytes(StandardCharsets.US_ASCII), data), ("END" + tag).getBytes(StandardCharsets.US_ASCII)));
            return;
        }
        int first = Math.min(CHUNK, data.length);
        c.send(concat(("BEG" + tag).getBytes(StandardCharsets.US_ASCII), Arrays.copyOfRange(data, 0, first)));
        int i = first;
        do {
            int end = Math.min(data.length, i + CHUNK);
            byte[] part = Arrays.copyOfRange(data, i, end);
            c.send(end == data.length ? concat(part, ("END" + tag).getBytes(StandardCharsets.US_ASCII)) : part);
            i = end;
        } while (i < data.length);
    }

    /** M62 /default/<f>.gcode or M62/<f>.gcode; root names match ignoring case and the L_ / L___ prefix. */
    private void startJob(Conn c, String rest) {
        if (!cardOk()) { c.send("BEGPSFCARDFAILENDPSF"); return; }
        if (job != null && job.active()) { c.send("BEGPSFPRINTINGENDPSF"); return; } // already printing: no second job
        String path = rest.startsWith("/") ? rest.substring(1) : rest;
        boolean builtIn = path.toLowerCase(Locale.ROOT).startsWith("default/");
        File file = builtIn ? resolve(path) : null;
        if (!builtIn) {
            File[] files = card.listFiles(File::isFile);
            for (File f : files == null ? new File[0] : files) if (bare(f.getName()).equals(bare(path))) file = f;
        }
        if (file == null || !file.isFile()) { c.send("BEGPSFOPEN_FILE_FAILENDPSF"); return; }
        Job j = new Job();
        j.name = builtIn ? "/" + path : path;
        j.builtIn = builtIn;
        j.owner = holderConn == c ? holder : c.id != null ? c.id : "unknown";
        j.conn = c;
        j.total = file.length() > 0 ? file.length() : EMPTY_FILE_TOTAL;
        j.target = printTarget(file);
        j.phaseStart = now;
        j.nextHot = now + 1;
        job = j;
        heatConn = null; feedConn = null;
        target = j.target;
        c.send("BEGPSFPRINTINGENDPSF");
        c.send(hot(j.target));
    }

    private void stopJob(Conn c) {
        if (job != null) log("job stopped");
        job = null;
        heaterOffUnlessLoading();
        c.send("BEGHOMHOMINGENDHOM");
        later(HOMING_S, () -> { Arrays.fill(pos, 0, 3, 0); c.send("BEGHOMHOMEDENDHOM"); c.send("BEGPTRENDQPTENDPTR"); });
    }

    private void loadHeat(Conn c, String rest) {
        if (job != null && job.active()) { c.send("BEGLMRPRINTINGENDLMR"); return; }
        Matcher m = Pattern.compile("S(\\d+)").matcher(rest);
        heatTarget = m.find() ? Integer.parseInt(m.group(1)) : 210;
        target = heatTarget;
        heatConn = c;
        nextHeat = now + 1;
        c.send(hot(heatTarget));
    }

    /** G90 / G91 / G0 / G1 lines: moves change the position; Z moves change the current Z offset. */
    private void gcode(String line) {
        String[] t = line.split("\\s+");
        switch (t[0]) {
            case "G90" -> relative = false;
            case "G91" -> relative = true;
            case "G0", "G1" -> {
                for (int i = 1; i < t.length; i++) {
                    int axis = "XYZE".indexOf(t[i].isEmpty() ? '?' : Character.toUpperCase(t[i].charAt(0)));
                    if (axis < 0) continue;
                    double v;
                    try { v = Double.parseDouble(t[i].substring(1)); } catch (NumberFormatException e) { continue; }
                    double step = relative ? v : v - pos[axis];
                    pos[axis] += step;
                    if (axis == 2) zCurrent = Math.round((zCurrent + step) * 1000) / 1000.0;
                }
            }
            default -> log("unknown G-code: " + line);
        }
    }

    // ---------------------------------------------------------------- time

    private void clockLoop() {
        while (running) {
            try { Thread.sleep(TICK_MS); } catch (InterruptedException e) { return; }
            tick(TICK_MS / 1000.0 * timeScale);
        }
    }

    private synchronized void tick(double dt) {
        now += dt;
        if (target > temp) temp = heaterStalled ? temp : Math.min(target, temp + HEAT_RATE * dt);
        else {
            double floor = Math.max(target, AMBIENT);
            if (temp > floor) temp = Math.max(floor, AMBIENT + (temp - AMBIENT) * Math.exp(-dt / COOL_TAU));
        }
        Job j = job;
        if (j != null) {
            switch (j.phase) {
                case HEATING -> {
                    if (temp >= j.target) next(j, Phase.HOMING, "BEGHOMHOMINGENDHOM");
                    else if (now >= j.nextHot) { j.nextHot += 1; j.conn.send(hot(j.target)); }
                }
                case HOMING -> { if (now - j.phaseStart >= HOMING_S) { j.conn.send("BEGHOMHOMEDENDHOM"); next(j, Phase.LEVELLING, "BEGLEVLEVELINGENDLEV"); } }
                case LEVELLING -> { if (now - j.phaseStart >= LEVELLING_S) next(j, Phase.PRINTING, "BEGPTRPRINTINGENDPTR"); }
                case PRINTING -> {
                    if (!j.paused) j.printed += dt;
                    if (j.printed >= PRINT_S) { j.phase = Phase.DONE; heaterOffUnlessLoading(); log("job done: " + j.name); }
                }
                case DONE -> { }
            }
        }
        if (heatConn != null) {
            if (temp >= heatTarget) { heatConn.send("BEGKPHHEATEDENDKPH"); heatConn = null; }
            else if (now >= nextHeat) { nextHeat += 1; heatConn.send(hot(heatTarget)); }
        }
        if (feedConn != null) {
            if (now >= feedEnd) { feedConn.send("BEGLMRTIMEOVERENDLMR"); feedConn = null; }
            else if (now >= nextFeed) { nextFeed += 2; feedConn.send("BEGLDMLOADINGENDLDM"); }
        }
        for (Timed t : new ArrayList<>(timed)) if (now >= t.due()) { timed.remove(t); t.action().run(); }
    }

    private void next(Job j, Phase p, String frame) { j.phase = p; j.phaseStart = now; j.conn.send(frame); }

    private void later(double seconds, Runnable r) { timed.add(new Timed(now + seconds, r)); }

    private void heaterOffUnlessLoading() { if (heatConn == null && feedConn == null) target = 0; }

    // ---------------------------------------------------------------- helpers

    private boolean cardOk() { return cardIn && !cardFailed; }

    private boolean printing() { return job != null && job.phase == Phase.PRINTING; }

    private int statusCode() {
        if (job == null) return 0;
        return switch (job.phase) { case HEATING -> 3; case HOMING, LEVELLING -> 4; case PRINTING -> 1; case DONE -> 0; };
    }

    private String hot(int tgt) { return "BEGHOT" + Math.round(temp) + "/" + tgt + "ENDHOT"; }

    private static String fmt(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    private static String bare(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.startsWith("l___") ? n.substring(4) : n.startsWith("l_") ? n.substring(2) : n;
    }

    private static int countFiles(File dir) {
        File[] files = dir.listFiles(File::isFile);
        return files == null ? 0 : files.length;
    }

    /** A path inside the card, each part matched ignoring case (the card is FAT); null if missing. */
    private File resolve(String path) {
        File f = card;
        for (String part : path.replace('\\', '/').split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) return null;
            File[] kids = f.listFiles();
            File hit = null;
            for (File k : kids == null ? new File[0] : kids) if (k.getName().equalsIgnoreCase(part)) hit = k;
            if (hit == null) return null;
            f = hit;
        }
        return f.isFile() ? f : null;
    }

    private static int printTarget(File gcode) {
        try {
            Matcher m = Pattern.compile("(?m)^\\s*M10[49]\\s+S(\\d+)").matcher(Files.readString(gcode.toPath(), StandardCharsets.ISO_8859_1));
            while (m.find()) { int s = Integer.parseInt(m.group(1)); if (s > 0) return s; }
        } catch (IOException ignored) { }
        return PRINT_TARGET;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static String show(byte[] f) {
        for (byte b : f) if ((b < 32 && b != '\r' && b != '\n') || b > 126) return "<" + f.length + " bytes, binary>";
        String s = new String(f, StandardCharsets.US_ASCII);
        return s.length() > 120 ? s.substring(0, 120) + "... (" + f.length + " bytes)" : s;
    }

    private void log(String s) { if (verbose) System.out.println("[printer] " + s); }

    // ---------------------------------------------------------------- console

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
        File cardDir = new File(args.length > 1 ? args[1] : "stubs/printer/card");
        PrinterStandIn p = new PrinterStandIn(port, cardDir);
        p.setVerbose(true);
        p.start();
        System.out.println("[printer] console: in | out | fail | quit");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            switch (line.trim()) {
                case "in" -> p.insertCard();
                case "out" -> p.removeCard();
                case "fail" -> p.failCard();
                case "quit" -> { p.stop(); return; }
                case "" -> { }
                default -> System.out.println("[printer] console: in | out | fail | quit");
            }
        }
        // stdin closed (e.g. started in the background): keep serving until killed.
        p.acceptThread.join();
    }
}
