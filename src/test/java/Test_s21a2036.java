/*
 * JUnit tests that build a fresh window through s21a2036.start before each test, drive it by
 * firing clicks, menu items and the check button, and then assert on both the scene graph and the
 * app's private state. The toolkit is started once per class, and each test gets a new Stage and
 * app in the app and stage fields, which are closed afterwards. Every scene-graph read or event
 * goes through fx, which runs the work on the FX application thread and waits for the result. The
 * helpers find nodes by position in the layout: the BorderPane top holds the MenuBar, and the
 * center VBox holds the label, the canvas and a GridPane. Private state is read by reflection
 * through read.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the real window that s21a2036.start builds, on the X display that xvfb-run gives. */
public class Test_s21a2036 {
    /**
     * Set inside the FX task in start_app and read by pattern() through reflection to reach the
     * running round.
     */
    private s21a2036 app;
    private Stage stage;

    @BeforeAll
    static void start_toolkit() {
        try {
            // Platform.startup throws IllegalStateException if the toolkit is already running, so
            // ignoring it lets this class run after another class has started it.
            Platform.startup(() -> {});
        } catch (IllegalStateException already_started) {
        }
        // Keeps the toolkit alive when close_app closes the last window; otherwise later runLater
        // tasks would never run and fx would time out.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void start_app() throws Exception {
        // The Stage and the app are created on the FX thread, as JavaFX requires for a new Stage.
        stage = fx(() -> {
            Stage s = new Stage();
            app = new s21a2036();
            app.start(s);
            return s;
        });
    }

    @AfterEach
    void close_app() throws Exception {
        fx(() -> { stage.close(); return null; });
    }

    @Test
    void start_shows_menus_instructions_and_disabled_inputs() throws Exception {
        assertEquals("記憶力向上アプリ", stage.getTitle());
        assertEquals(List.of("桁数設定", "表示数設定", "非表示割合設定"), menu_bar().getMenus().stream().map(Menu::getText).toList());
        assertEquals("準備ができたらウィンドウをクリックしてください。", label().getText());
        assertEquals(500, canvas().getWidth());
        assertEquals(500, canvas().getHeight());
        assertEquals(4, fields().size());
        assertTrue(fields().stream().allMatch(TextField::isDisabled));
        assertEquals("答え合わせをする", button().getText());
        assertTrue(button().isDisabled());
        assertFalse(((ImageView) button().getGraphic()).getImage().isError());
    }

    @Test
    void click_starts_a_round_once() throws Exception {
        List<String> shown = new ArrayList<>();
        fx(() -> {
            // The listener records each label change as its digits plus the pattern's "time" field
            // at that moment, so "10@0" means the label showed 10 while time was 0.
            label().textProperty().addListener((value, old, now) -> shown.add(now.replaceAll("\\D", "") + "@" + read(pattern(), "time")));
            // Both clicks run in one FX task; the expected first two entries of shown (10 then 9)
            // show that the second click did not restart the countdown.
            click_canvas(); click_canvas(); return null;
        });
        List<Object> objects = field_objects();
        assertEquals(10, objects.size());
        for (Object a : objects) {
            assertTrue(text(a).matches("\\d{4}"), text(a));
            for (Object b : objects) {
                double distance = Math.hypot(x(a) - x(b), y(a) - y(b));
                // Any two distinct numbers must have centers at least 44 pixels apart; a == b
                // skips comparing a number with itself.
                assertTrue(a == b || distance >= 44, "numbers overlap");
            }
        }
        assertTrue(label().getText().matches("残り\\d+秒で画面上の数字を覚えてください。"));
        Thread.sleep(2500);
        assertTrue(countdown() < 10, label().getText());
        // The list is copied on the FX thread because the listener appends to it there.
        assertEquals(List.of("10@0", "9@1000"), fx(() -> List.copyOf(shown.subList(0, 2))));
    }

    @Test
    void numbers_are_hidden_after_ten_seconds() throws Exception {
        click_canvas();
        wait_for_hide();
        assertEquals("隠された数字を、番号の順番に下の入力欄に入力してください。", label().getText());
        assertEquals(4, hidden_texts().size());
        assertTrue(fields().stream().noneMatch(TextField::isDisabled));
        assertFalse(button().isDisabled());
        assertTrue(count_pixels(Color.BLUE) > 0);
    }

    @Test
    void check_marks_exact_answers_right_and_others_wrong() throws Exception {
        click_canvas();
        wait_for_hide();
        List<String> hidden = hidden_texts();
        List<TextField> fields = fields();
        fx(() -> {
            fields.get(0).setText(hidden.get(0));
            // The trailing space makes this answer wrong, and field 3 is left empty, so only
            // fields 0 and 2 match: 2 of 4 correct, and the right answers are the ones expected in
            // red.
            fields.get(1).setText(hidden.get(1) + " ");
            fields.get(2).setText(hidden.get(2));
            button().fire();
            return null;
        });
        assertTrue(label().getText().startsWith("4問中、2問正解 もう一度する場合は"), label().getText());
        Color[] expected = {Color.RED, Color.BLUE, Color.RED, Color.BLUE};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], fields.get(i).getBackground().getFills().get(0).getFill());
            assertTrue(fields.get(i).isDisabled());
        }
        assertTrue(button().isDisabled());
        assertEquals(0, count_pixels(Color.BLUE));
        assertTrue(count_pixels(Color.RED) > 0);

        // A click after the round has been checked must leave the result text in place.
        click_canvas();
        assertTrue(label().getText().startsWith("4問中、2問正解"), "a finished round started again");
    }

    @Test
    void settings_start_a_fresh_round_with_all_three_settings() throws Exception {
        choose("digit_select-2");
        assertEquals(5, fields().size());
        assertEquals("準備ができたらウィンドウをクリックしてください。", label().getText());
        choose("field_object_count-3");
        assertEquals(1, fields().size());
        choose("hide_field_object_ratio-10");
        assertEquals(1, fields().size());
        // The choices add up: count 20 with ratio 10 gives 2 fields, and the click below draws 20
        // numbers that still have the two digits chosen first.
        choose("field_object_count-20");
        assertEquals(2, fields().size());
        assertTrue(fields().stream().allMatch(TextField::isDisabled));

        click_canvas();
        List<Object> objects = field_objects();
        assertEquals(20, objects.size());
        for (Object object : objects) {
            assertTrue(text(object).matches("\\d{2}"), text(object));
        }
    }

    private void click_canvas() throws Exception {
        fx(() -> {
            // A synthetic primary-button single click at the center of the 500×500 canvas; the two
            // true flags are primaryButtonDown and stillSincePress.
            Event.fireEvent(canvas(), new MouseEvent(MouseEvent.MOUSE_CLICKED, 250, 250, 250, 250, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    private void choose(String id) throws Exception {
        fx(() -> {
            for (Menu menu : menu_bar().getMenus()) {
                for (MenuItem item : menu.getItems()) {
                    // Items are matched by id, and every match fires; an id with no match does
                    // nothing.
                    if (id.equals(item.getId())) item.fire();
                }
            }
            return null;
        });
    }

    private void wait_for_hide() throws Exception {
        // Polls every 100 ms until the first field is enabled, for at most 20 s; on timeout it
        // returns quietly and the caller's assertions fail instead.
        long deadline = System.currentTimeMillis() + 20000;
        while (fields().get(0).isDisabled() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
    }

    private int countdown() throws Exception {
        // Keeps only the digits, so "残り7秒…" gives 7.
        return Integer.parseInt(label().getText().replaceAll("\\D", ""));
    }

    private int count_pixels(Color color) throws Exception {
        return fx(() -> {
            // Snapshots must be taken on the FX thread. Colors are compared exactly, so blended
            // edge pixels are not counted.
            PixelReader reader = canvas().snapshot(null, null).getPixelReader();
            int count = 0;
            for (int x = 0; x < 500; x++) {
                for (int y = 0; y < 500; y++) {
                    if (reader.getColor(x, y).equals(color)) count++;
                }
            }
            return count;
        });
    }

    private MenuBar menu_bar() {
        return (MenuBar) ((BorderPane) stage.getScene().getRoot()).getTop();
    }

    private VBox vbox() {
        return (VBox) ((BorderPane) stage.getScene().getRoot()).getCenter();
    }

    private Label label() throws Exception {
        return fx(() -> (Label) vbox().getChildren().get(0));
    }

    private Canvas canvas() {
        return (Canvas) vbox().getChildren().get(1);
    }

    private List<TextField> fields() throws Exception {
        return fx(() -> ((GridPane) vbox().getChildren().get(2)).getChildren().stream()
                .filter(node -> node instanceof TextField).map(node -> (TextField) node).toList());
    }

    private Button button() {
        return (Button) ((GridPane) vbox().getChildren().get(2)).getChildren().stream()
                .filter(node -> node instanceof Button).findFirst().get();
    }

    /** The running pattern's drawn numbers, read by reflection. */
    @SuppressWarnings("unchecked")
    private List<Object> field_objects() throws Exception {
        // The copy keeps the result fixed even if the app later changes its list.
        return fx(() -> new ArrayList<>((List<Object>) read(pattern(), "filed_objects")));
    }

    /** The hidden numbers' texts, in the order of their numbers 1番, 2番, … */
    @SuppressWarnings("unchecked")
    private List<String> hidden_texts() throws Exception {
        List<Object> objects = field_objects();
        List<Integer> indices = fx(() -> new ArrayList<>((List<Integer>) read(pattern(), "hiden_field_object_index")));
        // Each index points into field_objects, so the texts come out in the order of the hidden
        // index list.
        return indices.stream().map(i -> text(objects.get(i))).toList();
    }

    private Object pattern() {
        return read(app, "pattern");
    }

    private static String text(Object object) {
        return (String) read(object, "text");
    }

    private static int x(Object object) {
        return (Integer) read(object, "x_pos");
    }

    private static int y(Object object) {
        return (Integer) read(object, "y_pos");
    }

    /**
     * Looks for the field on the object's class, then on its direct superclass only; a field
     * declared higher up ends in IllegalStateException.
     */
    private static Object read(Object object, String name) {
        try {
            Field field;
            try {
                field = object.getClass().getDeclaredField(name);
            } catch (NoSuchFieldException in_base) {
                field = object.getClass().getSuperclass().getDeclaredField(name);
            }
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T fx(Callable<T> callable) throws Exception {
        // Already on the FX thread, the callable runs directly: posting it and waiting would block
        // that thread on itself.
        if (Platform.isFxApplicationThread()) return callable.call();
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        // Waits at most 10 s; an exception thrown by the callable comes out as ExecutionException,
        // and a timeout as TimeoutException.
        return task.get(10, TimeUnit.SECONDS);
    }
}
