package R;

import app.AppController;
import app.project.Project;

import config.AppPaths;

import http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import server.WebServer;

import util.ArchiveUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The project jobs through the handlers: upload/open/export, log files and the dash grid.
 */
class ProjectHandlersTest {
    static File tmp;

    @BeforeAll
    static void appDir() throws IOException {
        tmp = Files.createTempDirectory("app-C").toFile();
        System.setProperty("app.dir", new File(tmp, "app").getPath());
        WebServer.init(new File(tmp, "web"), "");
        new File(tmp, "web").mkdirs();
    }

    /** A project folder: config, a kept and an extra tune, four dashes, two logs. */
    static File makeProject(File dir, boolean withLogs) throws IOException {
        write(new File(dir, "projectCfg/project.properties"), "name=" + dir.getName());
        write(new File(dir, "projectCfg/CurrentTune.msq"), "tune");
        write(new File(dir, "projectCfg/old.msq"), "old tune");
        for (String d : new String[] {"a", "b", "c", "d"}) {
            write(new File(dir, "dashboard/" + d + ".dash"), "dash " + d);
        }
        if (withLogs) {
            write(new File(dir, "DataLogs/log1.csv"), "t,rpm\n0,900\n");
            write(new File(dir, "DataLogs/log2.csv"), "t,rpm\n0,950\n1,990\n");
        }
        return dir;
    }

    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    static String body(HttpResponse r) throws IOException {
        return new String(r.data.readAllBytes());
    }

    static Properties props(String... kv) {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        return p;
    }

    static List<String> entries(HttpResponse r) throws IOException {
        File zip = File.createTempFile("export", ".zip", tmp);
        Files.write(zip.toPath(), r.data.readAllBytes());
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            z.stream().forEach(e -> names.add(e.getName()));
        }
        return names;
    }

    HttpResponse project(Properties parms, Properties files) {
        return new ProjectManagerHandler().handle("/projectManager", "POST", new Properties(), parms, files);
    }

    @Test
    void uploadOpenLoadAndExportProjects() throws Exception {
        java.lang.reflect.Field current = Project.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, null);
        assertEquals("No Project Opened!", body(project(props("action", "getOpenProject"), new Properties())));
        assertEquals("projectFile is required!", body(project(props("action", "uploadAndOpenProject"), new Properties())));

        File notZip = new File(tmp, "notZip.dashproj");
        write(notZip, "plain text");
        assertEquals("Error! Not a valid Project file.", body(project(props("action", "uploadAndOpenProject", "projectFile", "bad.dashproj"),
                props("projectFile", notZip.getPath()))));

        File upload = new File(tmp, "upload.tmp");
        ArchiveUtil.createArchive(makeProject(new File(tmp, "src/demo"), false), upload, null, null);
        assertEquals("SUCCESSFUL", body(project(props("action", "uploadAndOpenProject", "projectFile", "demo.dashproj"),
                props("projectFile", upload.getPath()))));
        File demo = new File(AppPaths.getProjectsDir(), "demo");
        assertEquals(demo.getPath(), Project.getCurrent().getProjectPath());
        assertTrue(new File(demo, "dashboard/c.dash").isFile() && new File(demo, "projectCfg/project.properties").isFile());
        assertTrue(new File(demo, Project.LOG_DIR_NAME).isDirectory(), "the log folder is made in the project");
        assertFalse(upload.exists());

        makeProject(new File(AppPaths.getProjectsDir(), "second"), true);
        assertTrue(body(project(props("action", "loadProject", "projectName", "nope"), new Properties())).startsWith("Project nope not found!"));
        assertTrue(body(project(props("action", "loadProject", "projectName", "../app"), new Properties())).contains("not found!"));
        assertEquals("demo", Project.getCurrent().getName());
        assertEquals("SUCCESSFUL", body(project(props("action", "loadProject", "projectName", "second"), new Properties())));
        assertEquals("second", Project.getCurrent().getName());

        List<String> full = entries(project(props("action", "getOpenProject"), new Properties()));
        List<String> minimal = entries(project(props("action", "getOpenProjectMinimal"), new Properties()));
        assertTrue(full.contains("projectCfg/old.msq") && full.contains("dashboard/a.dash"), full.toString());
        assertTrue(minimal.contains("projectCfg/CurrentTune.msq") && minimal.contains("dashboard/a.dash") && !minimal.contains("projectCfg/old.msq"), minimal.toString());
        assertTrue(full.size() > minimal.size());
    }

    @Test
    void archiveFilterFullAndMinimal() {
        File p = new File(tmp, "p");
        ProjectFileFilter full = new ProjectFileFilter(null, false);
        ProjectFileFilter minimal = new ProjectFileFilter(null, true);
        for (String name : new String[] {"dashboard/a.dash", "projectCfg/project.properties", "projectCfg/CurrentTune.msq"}) {
            assertTrue(full.accept(new File(p, name)) && minimal.accept(new File(p, name)), name);
        }
        for (String name : new String[] {"projectCfg/old.msq", "projectCfg/x.bin", "TuneView/v.xml", "projectCfg/t.table"}) {
            assertTrue(full.accept(new File(p, name)), name);
            assertFalse(minimal.accept(new File(p, name)), name);
        }
        for (String name : new String[] {"DataLogs/l.csv", "x.bak", "a.zip", "restorePoints/r.msq", "old.dashproj"}) {
            assertFalse(full.accept(new File(p, name)) || minimal.accept(new File(p, name)), name);
        }
    }

    @Test
    void logFilesOfTheOpenProject() throws Exception {
        File logs = new File(makeProject(new File(AppPaths.getProjectsDir(), "logs"), true), Project.LOG_DIR_NAME);
        assertEquals("SUCCESSFUL", body(project(props("action", "loadProject", "projectName", "logs"), new Properties())));
        LogFileActionsHandler h = new LogFileActionsHandler();
        Properties hdr = new Properties();

        String list = body(h.handle("/LogFileActions", "GET", hdr, props("action", "listLogs"), null));
        assertTrue(list.startsWith("[") && list.contains("\"name\":\"log1.csv\"") && list.contains("\"size\":" + new File(logs, "log2.csv").length()), list);
        String info = body(h.handle("/LogFileActions", "GET", hdr, props("action", "getDirectoryInfo"), null));
        assertTrue(info.contains("\"fileCount\":2") && info.contains("\"usedBytes\":" + (new File(logs, "log1.csv").length() + new File(logs, "log2.csv").length())), info);
        assertEquals("t,rpm\n0,900\n", body(h.handle("/LogFileActions", "GET", hdr, props("action", "downloadLog", "logFileName", "log1.csv"), null)));
        assertEquals("t,rpm\n0,900\n", body(new LogDownloadHandler().handle("/Download", "GET", hdr, props("action", "downloadLog", "logFileName", "log1.csv"), null)));
        assertEquals("SUCCESSFUL", body(h.handle("/LogFileActions", "GET", hdr, props("action", "deleteLog", "logFileName", "log1.csv"), null)));
        assertFalse(new File(logs, "log1.csv").exists());
    }

    @Test
    void namesLeavingTheProjectAreRefused() throws Exception {
        makeProject(new File(AppPaths.getProjectsDir(), "esc"), true);
        File secret = new File(AppPaths.getAppDir(), "secret.txt");
        write(secret, "secret");
        Properties hdr = new Properties();
        LogFileActionsHandler h = new LogFileActionsHandler();
        String[][] cases = {{"projectName", "esc", "logFileName", "../../../secret.txt"}, {"projectName", "../", "logFileName", "secret.txt"}};
        for (String[] c : cases) {
            assertTrue(body(h.handle("/", "GET", hdr, props(c[0], c[1], c[2], c[3], "action", "downloadLog"), null)).contains("Error: Log File not found!"));
            assertTrue(body(new LogDownloadHandler().handle("/", "GET", hdr, props(c[0], c[1], c[2], c[3], "action", "downloadLog"), null)).contains("Log File not found!"));
            assertTrue(body(h.handle("/", "GET", hdr, props(c[0], c[1], c[2], c[3], "action", "deleteLog"), null)).startsWith("Error: File not found"));
        }
        assertTrue(body(h.handle("/", "GET", hdr, props("action", "listLogs", "projectName", "../../.."), null)).startsWith("Error"));
        assertTrue(secret.exists());
        File upload = new File(tmp, "esc.zip");
        ArchiveUtil.createArchive(new File(AppPaths.getProjectsDir(), "esc"), upload, null, null);
        assertEquals("Error! Invalid project name.", body(project(props("action", "uploadAndOpenProject", "projectName", "../../x"), props("projectFile", upload.getPath()))));
    }

    @Test
    void dashGridMovesTheMainWindowsDash() throws Exception {
        makeProject(new File(AppPaths.getProjectsDir(), "dashes"), false);
        assertEquals("SUCCESSFUL", body(project(props("action", "loadProject", "projectName", "dashes"), new Properties())));
        DashboardEditHandler d = new DashboardEditHandler();
        ScreenInfoHandler s = new ScreenInfoHandler();
        Properties hdr = new Properties();
        assertEquals("4", body(d.handle("/", "GET", hdr, props("action", "getDashCount"), null)));
        assertEquals("dash b", body(d.handle("/", "GET", hdr, props("action", "getDashFile", "index", "1"), null)));
        assertEquals("index is required", body(d.handle("/", "GET", hdr, props("action", "getDashFile"), null)));
        assertEquals("index is required!", body(d.handle("/", "GET", hdr, props("action", "replaceDash"), props("dashFile", "x"))));
        File upload = new File(tmp, "new.dash");
        write(upload, "dash new");
        assertEquals("SUCCESSFUL", body(d.handle("/", "POST", hdr, props("action", "replaceDash", "index", "1"), props("dashFile", upload.getPath()))));
        assertEquals("dash new", body(d.handle("/", "GET", hdr, props("action", "getDashFile", "index", "1"), null)));

        String[][] moves = {{"moveRight", "0", "0"}, {"moveDown", "0", "1"}, {"moveRight", "1", "1"}, {"moveUp", "1", "0"},
                {"moveLeft", "0", "0"}, {"moveLeft", "1", "0"}, {"moveToDashIndex", "0", "1"}};
        for (String[] m : moves) {
            assertEquals("SUCCESSFUL", body(d.handle("/", "GET", hdr, props("action", m[0], "index", "2"), null)));
            assertEquals(m[1], body(s.handle("/", "GET", hdr, props("action", "getCurrentColumnIndex"), null)), m[0]);
            assertEquals(m[2], body(s.handle("/", "GET", hdr, props("action", "getCurrentRowIndex"), null)), m[0]);
        }
    }

    @Test
    void screenInfoAndScreenShots() throws Exception {
        ScreenInfoHandler s = new ScreenInfoHandler();
        Properties hdr = new Properties();
        assertTrue(body(s.handle("/", "GET", hdr, props("action", "getScreenResolution"), null)).matches("[1-9][0-9]*x[1-9][0-9]*"));
        assertTrue(Integer.parseInt(body(s.handle("/", "GET", hdr, props("action", "getScreenCount"), null))) >= 1);
        AppController.getInstance().getMainFrame();
        byte[] png = s.handle("/", "GET", hdr, props("action", "getScreenShot"), null).data.readAllBytes();
        assertEquals("PNG", new String(png, 1, 3));
        assertEquals("<html><body><img src=\"screenshot.png\"></body></html>", body(s.handle("/", "GET", hdr, props("action", "displayScreenShot"), null)));
        assertTrue(new File(tmp, "web/screenshot.png").isFile());
    }
}
