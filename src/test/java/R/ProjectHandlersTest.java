/*
 * Drives the project, log, dashboard and screen handlers in-process through RequestHandler.handle,
 * with the app folder moved into a temporary directory. Helpers build project folders on disk, zip
 * them with ArchiveUtil to use as uploads, and read each answer body as text. Uploads are passed
 * as a Properties that maps a field name to a file path. All tests share one app folder and the
 * static current project, so each test that needs a project loads its own by name first, and
 * projects made by one test stay on disk for the others.
 */
package R;

import app.AppController;
import app.project.Project;

import config.AppPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import server.RequestHandler;
import server.WebServer;

import util.ArchiveUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import static app.netconfig.TestProjects.params;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The project jobs through the handlers: upload/open/export, log files and the dash grid.
 */
class ProjectHandlersTest {
    /**
     * Temporary root that holds the app folder, the web folder, the uploads and the exported
     * archives for all tests.
     */
    static File tmp;

    @BeforeAll
    static void appDir() throws IOException {
        tmp = Files.createTempDirectory("app-C").toFile();
        // The app.dir property points the app folder into the temporary root; it is set in
        // @BeforeAll, before any test reads a path.
        System.setProperty("app.dir", new File(tmp, "app").getPath());
        // The web folder is made before WebServer.init gets it, and the screenshot test later
        // expects screenshot.png there.
        new File(tmp, "web").mkdirs();
        WebServer.init(new File(tmp, "web"), "");
    }

    /** A project folder: config, a kept and an extra tune, four dashes, maybe two logs. */
    static File makeProject(File dir, boolean withLogs) throws IOException {
        write(new File(dir, "projectCfg/project.properties"), "");
        // Two .msq tunes: the export test expects CurrentTune.msq in both exports and old.msq only
        // in the full one.
        write(new File(dir, "projectCfg/CurrentTune.msq"), "tune");
        write(new File(dir, "projectCfg/old.msq"), "old tune");
        for (String d : new String[] {"a", "b", "c", "d"}) {
            write(new File(dir, "dashboard/" + d + ".dash"), "dash " + d);
        }
        if (withLogs) {
            // The logs are 12 and 18 bytes long, so the listing and size checks can tell them
            // apart.
            write(new File(dir, "DataLogs/log1.csv"), "t,rpm\n0,900\n");
            write(new File(dir, "DataLogs/log2.csv"), "t,rpm\n0,950\n1,990\n");
        }
        return dir;
    }

    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    /** The body a handler answers; files: the uploads, then the request values. */
    static String call(RequestHandler h, Properties files, String... kv) throws IOException {
        // The handler's answer is read whole from its data stream; the third Properties passed is
        // empty here.
        return new String(h.handle("/", "POST", new Properties(), params(kv), files).data.readAllBytes());
    }

    static String project(String... kv) throws IOException {
        // No uploads, only request values.
        return call(new ProjectManagerHandler(), new Properties(), kv);
    }

    static List<String> entries(String action) throws IOException {
        // The export answer is written to a temporary .zip inside tmp so ZipFile can list its
        // entry names.
        File zip = File.createTempFile("export", ".zip", tmp);
        Files.write(zip.toPath(), new ProjectManagerHandler().handle("/", "GET", new Properties(), params("action", action), null).data.readAllBytes());
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            z.stream().forEach(e -> names.add(e.getName()));
        }
        return names;
    }

    @Test
    void uploadOpenLoadAndExportProjects() throws Exception {
        // Clears the static Project.current by reflection, so the first check sees no open project
        // whatever earlier tests opened.
        java.lang.reflect.Field current = Project.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, null);
        assertEquals("No Project Opened!", project("action", "getOpenProject"));
        assertEquals("projectFile is required!", project("action", "uploadAndOpenProject"));

        File notZip = new File(tmp, "notZip.tsproj");
        write(notZip, "plain text");
        // A .tsproj name does not make an upload valid: plain text is refused as not a project
        // file.
        assertEquals("Error! Not a valid Project file.", call(new ProjectManagerHandler(), params("projectFile", notZip.getPath()),
                "action", "uploadAndOpenProject", "projectFile", "bad.tsproj"));

        File upload = new File(tmp, "upload.tmp");
        // Zips a demo project with no logs; because entry names are relative, the folder name demo
        // comes from the upload name demo.tsproj.
        ArchiveUtil.createArchive(makeProject(new File(tmp, "src/demo"), false), upload, null, null);
        assertEquals("SUCCESSFUL", call(new ProjectManagerHandler(), params("projectFile", upload.getPath()),
                "action", "uploadAndOpenProject", "projectFile", "demo.tsproj"));
        File demo = new File(AppPaths.getProjectsDir(), "demo");
        assertEquals(demo.getPath(), Project.getCurrent().getProjectPath());
        assertTrue(new File(demo, "dashboard/c.dash").isFile() && new File(demo, "projectCfg/project.properties").isFile());
        // The archive has no DataLogs, yet the opened project gets its log folder.
        assertTrue(new File(demo, Project.LOG_DIR_NAME).isDirectory(), "the log folder is made in the project");
        // A successful import consumes the uploaded file.
        assertFalse(upload.exists());
        ArchiveUtil.createArchive(new File(demo, "dashboard"), upload, null, null);
        // An archive of the dashboard folder alone is refused, and the current project stays demo.
        assertEquals("Archive import Failed! No valid project archive file. ", call(new ProjectManagerHandler(), params("projectFile", upload.getPath()),
                "action", "uploadAndOpenProject", "projectFile", "notAProject.tsproj"));
        assertEquals(demo.getPath(), Project.getCurrent().getProjectPath());

        makeProject(new File(AppPaths.getProjectsDir(), "second"), true);
        // An unknown name fails and leaves the current project unchanged.
        assertTrue(project("action", "loadProject", "projectName", "nope").startsWith("Project nope not found!"));
        assertEquals("demo", Project.getCurrent().getName());
        assertEquals("SUCCESSFUL", project("action", "loadProject", "projectName", "second"));
        assertEquals("second", Project.getCurrent().getName());

        // Both exports are of second, the project just loaded, which has logs.
        List<String> full = entries("getOpenProject");
        List<String> minimal = entries("getOpenProjectMinimal");
        assertTrue(full.contains("projectCfg/old.msq") && full.contains("dashboard/a.dash"), full.toString());
        assertTrue(minimal.contains("projectCfg/CurrentTune.msq") && minimal.contains("dashboard/a.dash") && !minimal.contains("projectCfg/old.msq"), minimal.toString());
        assertTrue(full.size() > minimal.size());
    }

    @Test
    void archiveFilterFullAndMinimal() {
        // The second constructor argument picks the minimal set. The three loops check names
        // accepted by both filters, by full only, and by neither.
        ProjectFileFilter full = new ProjectFileFilter(null, false);
        ProjectFileFilter minimal = new ProjectFileFilter(null, true);
        for (String name : new String[] {"dashboard/a.dash", "projectCfg/project.properties", "projectCfg/CurrentTune.msq"}) {
            assertTrue(full.accept(new File(tmp, name)) && minimal.accept(new File(tmp, name)), name);
        }
        for (String name : new String[] {"projectCfg/old.msq", "projectCfg/x.bin", "TuneView/v.xml", "projectCfg/t.table"}) {
            assertTrue(full.accept(new File(tmp, name)) && !minimal.accept(new File(tmp, name)), name);
        }
        // Logs, backups, archives, restore points and project files are left out of both exports.
        for (String name : new String[] {"DataLogs/l.csv", "x.bak", "a.zip", "restorePoints/r.msq", "old.tsproj"}) {
            assertFalse(full.accept(new File(tmp, name)) || minimal.accept(new File(tmp, name)), name);
        }
    }

    @Test
    void logFilesOfTheOpenProject() throws Exception {
        // This project's log folder, under Project.LOG_DIR_NAME, holds log1.csv and log2.csv.
        File logs = new File(makeProject(new File(AppPaths.getProjectsDir(), "logs"), true), Project.LOG_DIR_NAME);
        assertEquals("SUCCESSFUL", project("action", "loadProject", "projectName", "logs"));
        LogFileActionsHandler h = new LogFileActionsHandler();
        String list = call(h, null, "action", "listLogs");
        // The listing is JSON that gives each file's name and its size in bytes as on disk.
        assertTrue(list.startsWith("[") && list.contains("\"name\":\"log1.csv\"") && list.contains("\"size\":" + new File(logs, "log2.csv").length()), list);
        String info = call(h, null, "action", "getDirectoryInfo");
        // fileCount and usedBytes cover both logs: 12 + 18 = 30 bytes.
        assertTrue(info.contains("\"fileCount\":2") && info.contains("\"usedBytes\":" + (new File(logs, "log1.csv").length() + new File(logs, "log2.csv").length())), info);
        assertEquals("t,rpm\n0,900\n", call(h, null, "action", "downloadLog", "logFileName", "log1.csv"));
        assertEquals("t,rpm\n0,900\n", call(new LogDownloadHandler(), null, "action", "downloadLog", "logFileName", "log1.csv"));
        // A missing log gives an HTML page: the requested name and the referer link come back with
        // &, < and > written as entities.
        String missing = new String(new LogDownloadHandler().handle("/", "GET", params("referer", "/index.html?pageId=DataLogging&a=1"),
                params("action", "downloadLog", "logFileName", "rpm<6000 & tps>90.csv"), null).data.readAllBytes());
        assertTrue(missing.contains("Looking for:<br>") && missing.contains("rpm&lt;6000 &amp; tps&gt;90.csv")
                && missing.contains("href=\"/index.html?pageId=DataLogging&amp;a=1\""), missing);
        // Deleting removes the file from the project's log folder.
        assertEquals("SUCCESSFUL", call(h, null, "action", "deleteLog", "logFileName", "log1.csv"));
        assertFalse(new File(logs, "log1.csv").exists());
    }

    @Test
    void namesLeavingTheProjectAreRefused() throws Exception {
        makeProject(new File(AppPaths.getProjectsDir(), "esc"), true);
        // A file beside the projects folder, in the app folder, that no handler call may read or
        // delete.
        File secret = new File(AppPaths.getAppDir(), "secret.txt");
        write(secret, "secret");
        LogFileActionsHandler h = new LogFileActionsHandler();
        // Each case climbs out of the project folder through either the log name or the project
        // name.
        String[][] cases = {{"esc", "../../../secret.txt"}, {"../", "secret.txt"}};
        for (String[] c : cases) {
            assertTrue(call(h, null, "projectName", c[0], "logFileName", c[1], "action", "downloadLog").contains("Error: Log File not found!"));
            assertTrue(call(new LogDownloadHandler(), null, "projectName", c[0], "logFileName", c[1], "action", "downloadLog").contains("Log File not found!"));
            assertTrue(call(h, null, "projectName", c[0], "logFileName", c[1], "action", "deleteLog").startsWith("Error: File not found"));
        }
        assertTrue(call(h, null, "action", "listLogs", "projectName", "../../..").startsWith("Error"));
        // secret.txt survives the delete attempts.
        assertTrue(secret.exists());
        // loadProject refuses a name that leads from the projects folder into the app folder.
        assertTrue(project("action", "loadProject", "projectName", "../app").contains("not found!"));
        File upload = new File(tmp, "esc.zip");
        ArchiveUtil.createArchive(new File(AppPaths.getProjectsDir(), "esc"), upload, null, null);
        // The upload itself is a valid project archive; only the projectName value is refused.
        assertEquals("Error! Invalid project name.", call(new ProjectManagerHandler(), params("projectFile", upload.getPath()),
                "action", "uploadAndOpenProject", "projectName", "../../x"));
    }

    @Test
    void dashGridMovesTheMainWindowsDash() throws Exception {
        // Four dashes, a to d, fill a 2 x 2 grid, and index 1 holds dash b.
        makeProject(new File(AppPaths.getProjectsDir(), "dashes"), false);
        assertEquals("SUCCESSFUL", project("action", "loadProject", "projectName", "dashes"));
        DashboardEditHandler d = new DashboardEditHandler();
        ScreenInfoHandler s = new ScreenInfoHandler();
        assertEquals("4", call(d, null, "action", "getDashCount"));
        assertEquals("dash b", call(d, null, "action", "getDashFile", "index", "1"));
        assertEquals("index is required", call(d, null, "action", "getDashFile"));
        // The two missing-index messages differ: the one from replaceDash ends in '!'.
        assertEquals("index is required!", call(d, params("dashFile", "x"), "action", "replaceDash"));
        File upload = new File(tmp, "new.dash");
        write(upload, "dash new");
        assertEquals("SUCCESSFUL", call(d, params("dashFile", upload.getPath()), "action", "replaceDash", "index", "1"));
        assertEquals("dash new", call(d, null, "action", "getDashFile", "index", "1"));

        // 2 x 2 grid, at (1, 0) after the replace
        String[][] moves = {{"moveRight", "0", "0"}, {"moveDown", "0", "1"}, {"moveRight", "1", "1"}, {"moveUp", "1", "0"},
                {"moveLeft", "0", "0"}, {"moveLeft", "1", "0"}, {"moveToDashIndex", "0", "1"}};
        // Trace from (1, 0): moveRight wraps to column 0, moveDown goes to row 1, moveRight to (1,
        // 1), moveUp to (1, 0), moveLeft to (0, 0), moveLeft wraps to (1, 0), and moveToDashIndex
        // 2 lands at (0, 1), given as column then row.
        for (String[] m : moves) {
            assertEquals("SUCCESSFUL", call(d, null, "action", m[0], "index", "2"));
            // Column and row are joined as text, so (0, 1) is compared as "01".
            assertEquals(m[1] + m[2], call(s, null, "action", "getCurrentColumnIndex") + call(s, null, "action", "getCurrentRowIndex"), m[0]);
        }
    }

    @Test
    void screenInfoAndScreenShots() throws Exception {
        ScreenInfoHandler s = new ScreenInfoHandler();
        // The resolution is width x height, and both are positive.
        assertTrue(call(s, null, "action", "getScreenResolution").matches("[1-9][0-9]*x[1-9][0-9]*"));
        assertTrue(Integer.parseInt(call(s, null, "action", "getScreenCount")) >= 1);
        // Requests the main window before the capture calls.
        AppController.getInstance().getMainFrame();
        // Bytes 1 to 3 of a PNG file's signature spell PNG.
        assertEquals("PNG", call(s, null, "action", "getScreenShot").substring(1, 4));
        assertEquals("<html><body><img src=\"screenshot.png\"></body></html>", call(s, null, "action", "displayScreenShot"));
        assertEquals("text/html", s.handle("/", "GET", new Properties(), params("action", "displayScreenShot"), null).mimeType);
        // The screenshot lands in the web folder given to WebServer.init.
        assertTrue(new File(tmp, "web/screenshot.png").isFile());
    }
}
