/*
 * A JavaFX memory game: random numbers are drawn at scattered spots on a 500 by 500 canvas, and
 * after ten seconds some of them are covered and must be typed back in order. A single
 * ScheduledService ticks whatever game object the pattern field currently holds, while menu
 * choices rebuild that object and swap its VBox into the window centre. Each game object owns its
 * canvas, message label, input fields and check button. It moves from idle, to the memorise phase
 * after a click, to the hidden phase at 10000 ms, and to the scored phase once the check button is
 * pressed.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class s21a2036 extends Application {

    /**
     * Replaced whenever a menu item is chosen; the scheduled task reads this field on every tick,
     * so only the newest game advances.
     */
    private processing_pattern_base pattern;
    private BorderPane border_pane;
    /**
     * Current menu settings. They persist across rebuilds, so changing one menu keeps the values
     * chosen in the other two.
     */
    private int digit = 4;
    private int field_object_count = 10;
    private int hide_field_object_ratio = 50;

	@Override
    public void start(Stage stage) throws Exception {
        // The first game hides 4 numbers; once a menu item is chosen, the hidden count is derived
        // from the ratio instead.
        pattern = new Number_Pattern(digit, field_object_count, 4);
        create_schedule_service();

        border_pane = new BorderPane();
        border_pane.setTop(create_menu_bar());
        border_pane.setCenter(pattern.get_vbox());
        
        Scene scene = new Scene(border_pane);
        scene.setFill(Color.CORNFLOWERBLUE);

        stage.setScene(scene);
        stage.setTitle("記憶力向上アプリ");
        stage.show();
    }
    
	private MenuBar create_menu_bar(){
        ToggleGroup digit_group = new ToggleGroup();
        Menu digit_menu = new Menu("桁数設定");
        digit_menu.addEventHandler(ActionEvent.ANY, new Menu_Select_Event_Handler());
        // Each item id has the form "key-value", which the menu handler splits to find the setting
        // to change.
        for(int i = 1; i <= 6; i++){
            RadioMenuItem digit_item = new RadioMenuItem(String.valueOf(i));
            digit_item.setId("digit_select-" + String.valueOf(i));
            digit_item.setToggleGroup(digit_group);
            digit_menu.getItems().add(digit_item);
        }

        ToggleGroup field_object_count_group = new ToggleGroup();
        Menu field_object_count_menu = new Menu("表示数設定");
        field_object_count_menu.addEventHandler(ActionEvent.ANY, new Menu_Select_Event_Handler());
        for(int i = 1; i <= 20; i++){
            RadioMenuItem field_object_count_item = new RadioMenuItem(String.valueOf(i));
            field_object_count_item.setId("field_object_count-" + String.valueOf(i));
            field_object_count_item.setToggleGroup(field_object_count_group);
            field_object_count_menu.getItems().add(field_object_count_item);
        }

        ToggleGroup f_o_ratio_group = new ToggleGroup();
        Menu f_o_ratio_menu = new Menu("非表示割合設定");
        f_o_ratio_menu.addEventHandler(ActionEvent.ANY, new Menu_Select_Event_Handler());
        for(int i = 10; i <= 100; i += 10){
            RadioMenuItem f_o_ratio_item = new RadioMenuItem(String.valueOf(i) + "%");
            f_o_ratio_item.setId("hide_field_object_ratio-" + String.valueOf(i));
            f_o_ratio_item.setToggleGroup(f_o_ratio_group);
            f_o_ratio_menu.getItems().add(f_o_ratio_item);
        }
        
		MenuBar menu_bar = new MenuBar();
        menu_bar.setBackground( new Background(new BackgroundFill(Color.GRAY, null, null)));
		menu_bar.getMenus().addAll(digit_menu, field_object_count_menu, f_o_ratio_menu);
		return menu_bar;
	}

	/**
	 * Receives the action events of the radio items, updates one setting, and starts a fresh game
	 * built from all three current settings.
	 */
	private class Menu_Select_Event_Handler implements EventHandler<ActionEvent>{
        @Override
        public void handle(ActionEvent action_event) {
            MenuItem select_item = (MenuItem)action_event.getTarget();
            // For the id "hide_field_object_ratio-30", index 0 selects the ratio case and index 1
            // parses to 30.
            String[] menu_id = select_item.getId().split("-");
            
            switch(menu_id[0]){
                case "digit_select":
                    digit = Integer.parseInt(menu_id[1]);
                    break;
                case "field_object_count":
                    field_object_count = Integer.parseInt(menu_id[1]);
                    break;
                case "hide_field_object_ratio":
                    hide_field_object_ratio = Integer.parseInt(menu_id[1]);
                    break;
            }
            // Example: 10 objects at 50% gives 5 hidden numbers. For 3 objects at 10%, the product
            // 0.3 truncates to 0 and is raised to 1. Because the ratio is at most 100%, the hidden
            // count never exceeds the object count, which the distinct-index loop in
            // hide_field_objects needs.
            int hiden_count = (int)(field_object_count * (hide_field_object_ratio / 100.0));
            if(hiden_count < 1){
                hiden_count = 1;
            }

            // A new object resets the timer, the playing flag and the lists, which is the only way
            // to play again after a round ends.
            pattern = new Number_Pattern(digit, field_object_count, hiden_count);
            border_pane.setCenter(pattern.get_vbox());
        }
	}

	/**
	 * Drives the game clock. Each task posts one tick to the FX thread and then sleeps for the
	 * interval, and the service starts a new task after each success, giving a tick roughly every
	 * 100 ms.
	 */
	public void create_schedule_service(){
		ScheduledService<Boolean> schedule_service = new ScheduledService<Boolean>(){
			@Override
			protected Task<Boolean> createTask() {
				return new Task<Boolean>(){
					@Override
					protected Boolean call() throws Exception {
                        // Runs through runLater because regular_execute touches the canvas and
                        // controls, which belong to the FX application thread.
                        Platform.runLater(() -> pattern.regular_execute());
                        Thread.sleep(pattern.get_refrash_time_interval());
						return true;
					}
				};
            }
            
            @Override
            protected void running(){
                super.running();
            }
		};
		schedule_service.start();
    }
    
    /**
     * Holds one round's state and UI. Subclasses supply the glyph size, the label text and
     * generate_field_object, and the base class runs the timing, hiding and scoring.
     */
    private class processing_pattern_base{
        private VBox vbox;
        private Canvas canvas;

        private GraphicsContext graphics_context;
        private String char_type;
        private Label message_label;

        /**
         * The playing flag and the elapsed time together gate the mouse, the timer and the button.
         * The click starts play only while time is still 0, and the button scores only while
         * playing.
         */
        private boolean is_playing = false;
        private int time = 0;
        /**
         * Milliseconds added per tick; it must divide 10000 so that time lands exactly on the hide
         * moment.
         */
        private int refrash_time_interval = 100;

        private int digit;
        private double char_height;
        private double char_width;

        private int field_object_count = 0;
        private int hiden_field_object_count = 0;
        private List<Filed_Object> filed_objects = new ArrayList<>();
        /**
         * Indices into filed_objects in hide order. Position k holds the object numbered k+1,
         * whose answer goes in input field k.
         */
        private List<Integer> hiden_field_object_index = new ArrayList<>();
        private List<TextField> input_fields = new ArrayList<>();

        private Button button;

        private final int canvas_height = 500;
        private final int canvas_width = 500;

        public processing_pattern_base(int digit, double char_height, double char_width, String char_type, int field_object_count, int hiden_field_object_count){
            this.digit = digit;
            this.char_height = char_height;
            this.char_width = char_width;
            this.char_type = char_type;

            this.field_object_count = field_object_count;
            this.hiden_field_object_count = hiden_field_object_count;
            
            // Runs after the field initialisers, so the lists already exist when the display is
            // built.
            initialilze();            
        }

        public void initialilze(){
            message_label = new Label("準備ができたらウィンドウをクリックしてください。");
            message_label.setFont(new Font(15));
            message_label.setBackground(new Background(new BackgroundFill(Color.AQUAMARINE, null, null)));
            message_label.setPrefWidth(canvas_width);

            // The button is created before generate_display because the grid places it after the
            // inputs.
            button = new Button("答え合わせをする");
            button.setGraphic(new ImageView("body_finger_ok.png"));

            generate_display();
            
            button.setDisable(true);
            button.addEventHandler(ActionEvent.ANY, new Button_Event_Handler());
                       
            // Added after generate_display, because that method creates the canvas.
            canvas.addEventHandler(MouseEvent.ANY, new Mouse_Event_Handler());
        }

        private void generate_display(){
            canvas = new Canvas(this.canvas_width, this.canvas_height);
            graphics_context = canvas.getGraphicsContext2D();
            graphics_context.setFont(new Font(20));
            graphics_context.fillText( "10秒でフィールド上の" + char_type + "を覚えよう!\n" + "時間がたつと、いくつかの" + char_type + "が隠されるので、\n下の入力部分に番号順に入力しよう!", 50, 100);

            GridPane grid_pane = new GridPane();
            // Lays out the inputs in three columns. Field i goes to column i%3, row i/3, and the
            // button takes the next free cell. For 5 inputs, the button lands at column 2, row 1.
            for(int i = 0; i < hiden_field_object_count; i++){
                TextField textfield = new TextField();
                textfield.setPromptText(String.valueOf(i + 1) + "番目の" + char_type + "を入力");
                textfield.setId(String.valueOf(i + 1));
                input_fields.add(textfield);
                grid_pane.add(textfield, i % 3, i / 3);
            }
            set_input_field_disable(true);
            grid_pane.add(button, hiden_field_object_count % 3, hiden_field_object_count / 3);

            vbox = new VBox();
            vbox.getChildren().addAll(message_label, canvas, grid_pane);
        }

        private void start_game(){
            draw_field_objects();
            message_label.setText("残り10秒で画面上の" + char_type + "を覚えてください。");
        }
        
        /**
         * Generates and draws the objects one at a time. Each is added to the list before the next
         * is generated, so later placements are checked against earlier ones by is_clash.
         */
        private void draw_field_objects(){
            graphics_context.clearRect(0, 0, canvas_width, canvas_height);
            for(int i = 0; i < field_object_count; i++){
                Filed_Object filed_object = generate_field_object();                
                filed_objects.add(filed_object);
                graphics_context.fillText(filed_object.text, filed_object.x_pos, filed_object.y_pos);
            }
        }

        /**
         * Picks distinct random indices by repeating a loop step whenever an index is already
         * chosen.
         */
        public void hide_field_objects(){
            set_input_field_disable(false);

            for(int i = 0; i < hiden_field_object_count; i++){
                int random_index = new Random().nextInt(field_object_count);
                if(hiden_field_object_index.contains(random_index)){
                    i--;
                }else{
                    hiden_field_object_index.add(random_index);
                    Filed_Object filed_object = filed_objects.get(random_index);
                    graphics_context.setFill(Color.BLUE);
                    // The text y position is its baseline, so the box starts 18 px above it to
                    // cover the glyphs. Its width is the glyph width times the text length.
                    graphics_context.fillRect(filed_object.x_pos, filed_object.y_pos - 18, char_width * filed_object.text.length(), this.char_height);
                    
                    graphics_context.setFill(Color.RED);
                    // The red label number matches the order of the input fields. The fill colour
                    // stays red afterwards, because only redraw resets it.
                    graphics_context.fillText(String.valueOf(i + 1) + "番", filed_object.x_pos + 5, filed_object.y_pos);
                }           
            }
        }

        public void set_input_field_disable(boolean disable){
            for(TextField field : input_fields){
                field.setDisable(disable);
            }
        }

        /**
         * Shown after scoring. Every number is redrawn, and hidden ones appear in red with their
         * order prefix, for example "2:5371".
         */
        public void redraw_field_objects(){            
            graphics_context.clearRect(0, 0, canvas_width, canvas_height);
            
            for(int i = 0; i < field_object_count; i++){
                Filed_Object filed_object = filed_objects.get(i);
                if(hiden_field_object_index.contains(i)){
                    graphics_context.setFill(Color.RED);
                }else{
                    graphics_context.setFill(Color.BLACK);
                }
                String text = hiden_field_object_index.contains(i) ? String.valueOf(hiden_field_object_index.indexOf(i) + 1) + ":" : "";
                text += filed_object.text;
                graphics_context.fillText(text, filed_object.x_pos, filed_object.y_pos);
            }
        }

        /**
         * Base placeholder object with empty text at the origin; Number_Pattern supplies real
         * values.
         */
        public Filed_Object generate_field_object(){
            return new Filed_Object("", 0, 0);
        }

        /**
         * Called on every scheduler tick. Before the first click and after scoring, the early
         * return leaves time unchanged.
         */
        public void regular_execute(){
            if(!is_playing) return;
            if(time < 10000){
                // Countdown text rounds the time left up: time 9000 gives (10000 - 9000 + 999) / 1000 = 1.
                message_label.setText("残り" + String.valueOf((10000 - time + 999) / 1000) + "秒で画面上の" + char_type + "を覚えてください。");
            }
            // Time steps 0, 100, …, so it equals 10000 on exactly one tick. Hiding therefore
            // happens once, even though time keeps growing until the answer is checked.
            if(time == 10000){
                message_label.setText("隠された" + char_type + "を、番号の順番に下の入力欄に入力してください。");
                hide_field_objects();
                button.setDisable(false); 
            }
            time += refrash_time_interval;
        }

        /**
         * Treats two objects as overlapping when their centres are closer than the candidate's
         * text width. With 4 digits at 11 px, that threshold is 44 px.
         */
        public boolean is_clash(Filed_Object filed_object){
            boolean is_clash = false;
            for(Filed_Object object : filed_objects){
                double object_x_center = filed_object.x_pos + filed_object.text.length() * char_width / 2;
                double object_y_center = filed_object.y_pos + char_height / 2;
                double object_x_center_2 = object.x_pos + object.text.length() * char_width / 2;
                double object_y_center_2 = object.y_pos + char_height / 2;

                double distance = Math.sqrt(Math.pow(object_x_center - object_x_center_2, 2) + Math.pow(object_y_center - object_y_center_2, 2));
                if(distance < filed_object.text.length() * char_width){
                    is_clash = true;
                    break;
                }
            }
            return is_clash;
        }

        public int get_refrash_time_interval(){
            return this.refrash_time_interval;
        }

        public VBox get_vbox(){
            return vbox;
        }

        /**
         * Scores the round. It compares input field i with the object at hidden index i, marks
         * correct fields red and wrong ones blue, and then reveals all numbers.
         */
        private class Button_Event_Handler implements EventHandler<ActionEvent>{
            @Override
            public void handle(ActionEvent action_event) {
                // Guards against scoring twice, since the flag is cleared before the results are
                // drawn.
                if(is_playing){
                    int correct_count = 0;
                    Button target = (Button)action_event.getTarget();
                    target.setDisable(true);
                    set_input_field_disable(true);
                    is_playing = false;
        
                    for(int i = 0; i < hiden_field_object_count; i++){
                        TextField textfield = input_fields.get(i);
                        int filed_object_index = hiden_field_object_index.get(i);
                        if(filed_objects.get(filed_object_index).text.equals(textfield.getText())){
                            correct_count++;
                            textfield.setBackground(new Background(new BackgroundFill(Color.RED, null, null)));
                        }else{
                            textfield.setBackground(new Background(new BackgroundFill(Color.BLUE, null, null)));
                        }
                    }
                    message_label.setText(String.valueOf(hiden_field_object_count) + "問中、" + String.valueOf(correct_count) + "問正解 もう一度する場合はメニューバーで設定を変更してください。");
                    redraw_field_objects();
                }
            }
        }

        private class Mouse_Event_Handler implements EventHandler<MouseEvent>{
            @Override
            public void handle(MouseEvent mouse_event) {
                // MouseEvent.ANY delivers every mouse event, so only clicks are kept. Requiring
                // time < 1 lets a click start play only before the first counted tick, so a
                // finished round cannot be restarted this way.
                if(mouse_event.getEventType() == MouseEvent.MOUSE_CLICKED && !is_playing && time < 1){
                    is_playing = true;
                    start_game();
                }
            }
        }
    }
    
    private class Number_Pattern extends processing_pattern_base{
        public Number_Pattern(int digit, int field_object_count, int hiden_field_object_count) {
            // Glyph height 20 and width 11 match the 20-point canvas font and drive the placement
            // bounds, the cover boxes and the clash distances.
            super(digit, 20, 11, "数字", field_object_count, hiden_field_object_count);
        }       

        @Override
        public Filed_Object generate_field_object(){
            Random rnd = new Random();
            String text = "";
            // The first digit is drawn from 1 to 8, so there is no leading zero. Later digits are
            // drawn from 0 to 8; for example, digit 3 could give "507".
            for(int i = 0; i < super.digit; i++){
                if(i == 0){
                    text += String.valueOf(rnd.nextInt(8) + 1);
                }else{
                    text += String.valueOf(rnd.nextInt(9));
                }
            }
            // retry until the position fits on the canvas and does not overlap an existing object
            while(true){
                int x_pos = rnd.nextInt(super.canvas_width);
                int y_pos = rnd.nextInt(super.canvas_height);
                Filed_Object filed_object = new Filed_Object(text, x_pos, y_pos);
                
                // Rejects spots that run past the right edge or the bottom, or sit within one
                // glyph height of the top, since y is a baseline. For 4 digits, x must be at most
                // 456 and y between 20 and 480.
                if(!(x_pos + (super.char_width * digit) > super.canvas_width
                    || y_pos + (super.char_height) > super.canvas_height
                    || y_pos - (super.char_height) < 0
                    || is_clash(filed_object)))
                {
                    return filed_object;
                }
            }
        }
    }

	/**
	 * One drawn number, immutable once placed. The x and y positions are the left edge and the
	 * text baseline on the canvas.
	 */
	private class Filed_Object{
        public final String text;
        public final int x_pos, y_pos;

        public Filed_Object(String text, int x_pos, int y_pos){
            this.text = text;
            this.x_pos = x_pos;
            this.y_pos = y_pos;
        }
	}

	/**
	 * Hands control to JavaFX, which constructs the application and calls start on the FX thread.
	 */
	public static void main(String[] args) {
        launch(args);
    }
}
