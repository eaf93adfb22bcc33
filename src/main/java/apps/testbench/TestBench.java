/*
 * A Swing test runner that loads test lists from a repository directory, shows the tests as a tree
 * grouped by folder, and runs them one at a time through an external emulator process, marking
 * each with a status icon. On first enable the repository path is read back from a config file
 * under the jar directory, and each file ending in "-testlist.in" becomes a Machine whose lines
 * are parsed into TestPrograms. Play, a double-click or a folder popup fills executePrograms with
 * zero-padded IDs, and startTests starts a worker thread. From there each test's execute calls the
 * plugin, the plugin calls setResult, and setResult calls executeNext, so the whole run is one
 * chain of nested calls on that thread until endTests. The shared flags run and execute decide
 * whether a new run may start and what Stop and Skip do.
 */
package apps.testbench;

import files.FileLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ui.Application;

public class TestBench extends Application {

	/**
	 * The test whose exit code setResult passes on; set by executeNext during a queued run, or
	 * directly by the interactive double-click path.
	 */
	public TestProgram currentTest;

	/**
	 * Each status loads its 16-pixel icon once, from a path built from its name; for example
	 * passed loads assets/images/size16/tick.png.
	 */
	private enum Status {
		idle("exclamation"), pending("pending"), playing("play"), passed("tick"), failed("cross"), fileNotFound("warning"), timeOut("timeout"), cancel("cancel");
		
		final ImageIcon icon;
		
		Status(String name) {
			icon = getAppIcon("assets/images/size16/"+name+".png");
		}
	}
		
	public enum TestType {
		exitcode, screenshot, interactive, invalid;
		/**
		 * The match is exact and case-sensitive, so "Exitcode" or an empty field yields invalid,
		 * and initTests drops that line.
		 */
		public static TestType getType(String name) {
			for (TestType type : TestType.values()) {
				if (name.equals(type.name())) {
					return type;
				}
			}
			return invalid;
		}
	}
	
	private final JPanel plugin_combo_panel = new JPanel();
	private final JComboBox<String> machineType;
	private final JCheckBox folderView;
	
	/**
	 * Guards enable so that installDrivers reads the config only on the first call.
	 */
	private boolean installed = false;
	private final JButton save_config;

	/**
	 * Holds default.cfg and the per-machine screenshot PNG that the emulator writes and
	 * plugin.screenshot reads back.
	 */
	private static final String rootDirectory = jarDir + File.separator + "Testbench";
	private final JTree tree ;

	private JLabel repos_status;
	private File testBenchDirectory;
	private boolean repository_installed = false;
	/**
	 * A shared counter behind getID; each numbering pass (list parsing, tree rebuild, queue fill)
	 * resets it to zero first.
	 */
	private static final AtomicInteger NEXT_ID = new AtomicInteger(0);

	private final String suffix = "-testlist.in";

	private final CustomTreeNode root;
	private final JLabel screenshotView, referenceView;
	/**
	 * The current machine's tests, keyed by parse ID or by lowercase path; the TreeMap order is
	 * the order in which leaves are inserted into the tree.
	 */
	private final TreeMap<String, TestProgram> testPrograms = new TreeMap<String, TestProgram>();
	/**
	 * The run queue; zero-padded keys make TreeMap order equal to insertion order, so tests run in
	 * tree order.
	 */
	private final TreeMap<String, TestProgram> executePrograms = new TreeMap<String, TestProgram>();

	private final Action play, skip, stop;
	private Machine machine;
	/**
	 * True while a queued run is active; Stop clears it so the next executeNext ends the run
	 * instead of starting a test.
	 */
	private boolean run;
	/**
	 * True while any test, queued or interactive, is running; it blocks double-click starts and
	 * lets Skip act.
	 */
	private boolean execute;
	public TestBenchPlugIn plugin;
	public final JLabel dir;
	public String machineName = "c64";

	// Empty until a run starts, since an interactive test played alone ends through endTests too.
	private Iterator<TestProgram> tests = Collections.emptyIterator();

	public TestBench() {
		super();

		machineType = new JComboBox<String>();
		plugin_combo_panel.add(machineType);
		folderView = filter_CheckBox("Sort files", false);
		
		Action save_configuration = new AbstractAction("Save") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The header begins with "TestBench Config", which installDrivers checks before
				// reading the directory from the second line.
				String output = "TestBench Config Version 2.0 ***THIS IS AN AUTOMATICALLY GENERATED FILE. IT SHOULD NOT BE EDITED***\n";
				output += testBenchDirectory.toString() + "\n";
				writeFile(new File(rootDirectory + File.separator + "default.cfg"), output.getBytes());
				// Stays disabled until a new valid directory is chosen, so the same config is not
				// written twice.
				save_config.setEnabled(false);
			}
		};

		save_config = new JButton(save_configuration);

		JMenuBar menuBar = new JMenuBar();

		frame.setJMenuBar(menuBar);

		JMenu file = new JMenu("File");
		menuBar.add(file);

		JTabbedPane tabs = new JTabbedPane();

		frame.add(tabs);

		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				// A running queue is stopped first so the emulator process is killed before the
				// plugin is told tests are over.
				if (run) {
					stop.actionPerformed(null);
				}
				plugin.endTests();
			}
		});

		final JPanel main_screen = new JPanel(new BorderLayout());
		final JPanel panel = new JPanel(new FlowLayout());
		panel.add(folderView);
		main_screen.add(panel,BorderLayout.NORTH);

		final JPanel capsPanel = new JPanel(new GridLayout(1, 2));
		main_screen.add(capsPanel, BorderLayout.CENTER);

		final JPanel treePanel = new JPanel();
		treePanel.setLayout(new BoxLayout(treePanel, BoxLayout.PAGE_AXIS));
		
		dir = new JLabel("Configure Testbench to start");
		dir.setHorizontalAlignment(SwingConstants.LEFT);

		treePanel.add(dir);

		root = new CustomTreeNode("Testbench");
		tree = new JTree(root);
		tree.setVisible(false);
		tree.addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					if (e.getClickCount() == 2) {
						TreePath path = tree.getPathForLocation(e.getX(), e.getY());
						if (path != null) {
							DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
							// Level 0 is the root; only a leaf, and only when nothing is
							// executing, starts a single test.
							if (!execute && node.getLevel() != 0 && node.isLeaf()) {
								if (!plugin.isReady()) {
									System.out.println("Plugin not Ready");
									return;
								}
								CustomTreeNode tn = (CustomTreeNode) node;
								// Interactive tests bypass the queue and run alone on their own
								// thread, holding the run state and controls until setResult ends them.
								if (tn.test_program.type == TestType.interactive) { // Run interactive test
									currentTest = tn.test_program;
									run = execute = true;
									play.setEnabled(false);
									filters(false);
									new Thread(currentTest::execute).start(); // play interactive test
								} else {
									// A single non-interactive test still goes through the queue
									// under key "00000", so startTests and endTests manage the
									// controls as for a full run.
									executePrograms.clear();
									executePrograms.put("00000", tn.test_program);
									startTests();
								}
							}
						}
					}
				}			
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					TreePath path = tree.getPathForLocation(e.getX(), e.getY()); // same as doubleclick
					if (path != null) {
						tree.setSelectionPath(path);
						Rectangle pathBounds = tree.getUI().getPathBounds(tree,path);
						final DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
						// The popup appears only when idle and only for a folder row whose bounds
						// contain the click point, so clicks in empty space to the right of a row
						// are ignored.
						if (!run && !node.isLeaf() && (pathBounds != null) && (pathBounds.contains(e.getX(), e.getY()))) {
							JMenuItem play_selected = new JMenuItem("Play");
							play_selected.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent event) {
									// Restarting IDs at 00000 keeps the queue keys in the same
									// order as the folder's tests.
									NEXT_ID.set(0);
									executePrograms.clear();
									includeTests(tree.getModel(), node); 
									startTests();
								}
							});
							JPopupMenu menu = new JPopupMenu();
							menu.add(play_selected);
							menu.show(tree, pathBounds.x, pathBounds.y + pathBounds.height);
						}
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}
		});
		play = new AbstractAction("Play", get_media_icon("Play.gif")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Switches to the Player tab, then queues every non-interactive test under the
				// root.
				tabs.setSelectedIndex(0);
				NEXT_ID.set(0);
				executePrograms.clear();
				includeTests(tree.getModel(), root); 
				startTests();
			}
		};
		stop = new AbstractAction("Stop", get_media_icon("Stop.gif")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// With run cleared, killing the emulator makes its execute return, and setResult's
				// call to executeNext then reaches endTests, which marks the rest of the queue
				// cancel.
				run = false;
				filters(true);
				plugin.terminate();
			}
		};
		skip = new AbstractAction("Skip", get_media_icon("FastForward.gif")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the current process is killed; run stays true, so executeNext moves on to
				// the next test.
				if (execute) {
					plugin.terminate();
				}
			}
		};

		file.add(play);
		file.add(skip);
		file.add(stop);
		// All three controls start disabled; create_test enables Play once tests exist, and
		// startTests enables Skip and Stop.
		stop.setEnabled(false);
		skip.setEnabled(false);
		play.setEnabled(false);
		tree.setCellRenderer(new CustomTreeCellRenderer());

		treePanel.add(new JScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));

		capsPanel.add(treePanel);

		JPanel screenshots = new JPanel(new GridLayout(2,1));

		// Both views start with the blank screen until a selected leaf supplies its own images.
		screenshotView = new JLabel(new ImageIcon(TestBenchPlugIn.blank_screen));
		referenceView = new JLabel(new ImageIcon(TestBenchPlugIn.blank_screen));
		Border paddingBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
		Border border = BorderFactory.createLineBorder(Color.BLUE);
		screenshotView.setBorder(BorderFactory.createCompoundBorder(border, paddingBorder));
		referenceView.setBorder(BorderFactory.createCompoundBorder(border, paddingBorder));
		screenshots.add(new JScrollPane (screenshotView,JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		screenshots.add(new JScrollPane (referenceView,JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));

		capsPanel.add(screenshots);

		tabs.add("Player", main_screen);
		tabs.add("Configuration", install());

		plugin = new TestBenchPlugIn() { // Create driver
			// Keeps the most recent emulator process so terminate, called from Stop, Skip or the
			// UI thread, can destroy it.
			private Process process;

			// The system property testbench.emulator overrides a fixed default path.
			public final String executable = System.getProperty("testbench.emulator", "C:/Users/tester/Documents/WinVICE-3.1-x86-r33580/x64sc.exe");

			// The command runs on the caller's thread, which is the worker started by startTests.
			// setResult then chains straight into the next test, with -1 (cancel) when the
			// emulator could not be run.
			public void execute(String command) {
				int result = -1;
				try {
					// The executable and options are joined and then split on runs of whitespace,
					// so "emu -default -warp a.prg" becomes four process arguments.
					process = new ProcessBuilder((executable + command).split("\\s+")).redirectErrorStream(true).start();
					final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

		            // Standard output, which also carries standard error, is drained until end of
		            // stream so the child can't stall on a full pipe before waitFor returns.
		            while (reader.readLine() != null) { }
					reader.close();
					
					process.waitFor();
					// Stays -1 if starting or waiting threw, which processResult shows as cancel.
					result = process.exitValue();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				TestBench.this.setResult(result);
			}

			public void terminate() {
				if (process != null) {
					process.destroy();
				}
			}

			@Override
			public boolean isReady() {
				// Readiness means only that the emulator file exists.
				return (new File(executable)).exists();
			}

			@Override
			public byte[] screenshot() {
				// For screenshot tests this reads back the file that runScreenshot told the
				// emulator to write with -exitscreenshot; if it is absent, or for other test
				// types, it returns the blank image.
				if (currentTest.type == TestType.screenshot) {
					File reference_screen = new File(rootDirectory + File.separator + TestBench.this.machine.name + ".png");
					return reference_screen.exists() ? FileLoader.readFileBytes(reference_screen) : blank_compressed; 
				}
				return blank_compressed; 
			}
		};

		frame.setResizable(false);
		frame.revalidate();
		frame.pack();
	}

	/**
	 * Runs on whichever thread ran the emulator; it records the outcome and starts the next test
	 * directly, so each queued test runs one call level deeper than the one before.
	 */
	public void setResult(int result) {
		currentTest.processResult(result);
		executeNext();
	}

	private JCheckBox filter_CheckBox(String title, boolean set) {
		final JCheckBox filter = new JCheckBox(title, set);
		filter.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Any toggle rebuilds the tree for the current machine, using the checkbox state
				// as the folder-sort flag.
				create_test(machine, folderView.isSelected());
			}
		});
		return filter;
	}
	
	private void startTests() {
		// Nothing is queued or disabled when the emulator is missing, so the UI stays as it was.
		if (!plugin.isReady()) {
			System.out.println("Plugin not Ready");
			return;
		}
		plugin.startTime = System.nanoTime();
		play.setEnabled(false);
		filters(false);
		for (TestProgram testProgram : executePrograms.values()) {
			// Every queued test shows pending before the first one starts; no scrolling happens
			// here because show is false.
			testProgram.initialise(); // Mark all items as pending
			frame.repaint();
		}
		tests = executePrograms.values().iterator();
		// Tests run off the event thread because plugin.execute blocks in waitFor until the
		// emulator exits.
		Runnable r = new Runnable() {
			public void run() {
				skip.setEnabled(true);
				stop.setEnabled(true);
				run = execute = true;
				executeNext();
			       }
			};
		new Thread(r).start();
	}

	public void endTests() {
		// Whatever is left in the iterator after Stop is marked cancel; after a normal finish, or
		// after an interactive test, the iterator is already empty.
		while (tests.hasNext()) {
			tests.next().updateStatus(Status.cancel, false);
		}
		plugin.endTests();
		execute = run = false;
		play.setEnabled(true);
		skip.setEnabled(false);
		stop.setEnabled(false);
		filters(true);
		frame.repaint();
	}

	public void executeNext() {
		// Ends the run either when Stop cleared run or when the queue is used up.
		if (!run || !tests.hasNext()) {
			endTests();
		} else {
			this.currentTest = tests.next();
			currentTest.execute();
		}
	}

	private ImageIcon get_media_icon(String filename) {
		final String url = "assets/images/size24/media/";
		try {
			// Loads a 24-pixel media icon from the class path; an IOException yields an empty icon
			// instead of failing construction.
			return new ImageIcon(ImageIO.read(getClass().getClassLoader().getResourceAsStream(url+filename)));
		} catch (IOException e) {
			e.printStackTrace();
			return new ImageIcon();
		}
	}

	private void includeTests(TreeModel model, DefaultMutableTreeNode node) {
		// Walks the model depth first and queues leaves in child order, skipping interactive
		// tests; a folder holding a.prg, sub/b.prg and an interactive c.prg gives 00000=a and
		// 00001=b.
		int count = model.getChildCount(node);
		for (int i = 0; i < count; i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) model.getChild(node, i);
			if (child.isLeaf()) {
				CustomTreeNode tn = (CustomTreeNode) child;
				if (tn.test_program.type != TestType.interactive) {
					executePrograms.put(getID(), tn.test_program);
				}
			} else {
				includeTests(model, child);
			}
		}
	}

	private String getID() {
		// Pads to five digits, so 7 becomes "00007" and 123 becomes "00123", keeping string order
		// equal to numeric order up to 99999.
		String digits = NEXT_ID.getAndIncrement() + "";
		StringBuilder id = new StringBuilder(5);
		for (int i = 5 - digits.length(); i > 0; i--) {
			id.append('0');
		}
		return id.append(digits).toString();
	}

	private class CustomTreeCellRenderer extends DefaultTreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// Selecting a leaf loads its latest screenshot and its reference into the two views,
			// and each leaf shows the icon of its last status.
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			if (leaf) {
				CustomTreeNode node = (CustomTreeNode) value;
				if (selected) {
					try {
						screenshotView.setIcon(new ImageIcon(ImageIO.read(new ByteArrayInputStream(node.test_program.screenshot))));
						referenceView.setIcon(new ImageIcon(ImageIO.read(new ByteArrayInputStream(node.test_program.reference))));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				setIcon(node.icon);
			}
			return this;
		}
	}

	private void filters(boolean enable) {
		// Only the sort checkbox is toggled, so the tree cannot be rebuilt during a run.
		folderView.setEnabled(enable);
	}

	/**
	 * The root and every leaf are of this type, and each leaf carries its test_program; folder
	 * nodes made by create_test are plain DefaultMutableTreeNodes.
	 */
	private class CustomTreeNode extends DefaultMutableTreeNode {
		private ImageIcon icon;
		public TestProgram test_program;

		public CustomTreeNode(String title) {
			super(title);
		}

		public CustomTreeNode(ImageIcon icon, String title) {
			super(title);
			this.icon = icon;
		}

		public void setIcon(ImageIcon icon) {
			this.icon = icon;
		}
	}

	private JPanel install() {

		// Builds the Configuration tab: a repository chooser with a status label, a machine list
		// hidden until test lists are found, and the Save button.
		final JPanel install = new JPanel(new GridLayout(3,1));
		JPanel repos = getBox("Test Repository");

		install.add(repos);
		save_config.setEnabled(false);

		// The two fragments join to "    Installed" or "Not installed".
		repos_status = new JLabel("Status: "+(repository_installed ? "    I" : "Not i")+"nstalled");

		repos.add(repos_status);
		repos.add(new JButton(choose));

		JPanel machine = getBox("Machine");
		install.add(machine);

		machineType.setVisible(false);
		machine.add(plugin_combo_panel);

		JPanel plugin_details = getBox();
		machine.add(plugin_details);

		JPanel save_panel = new JPanel();
		save_panel.add(save_config);

		install.add(save_panel);

		return install;
	}

	private final Action choose = new AbstractAction("testbench directory") {

		@Override
		public void actionPerformed(ActionEvent e) {
			JFileChooser chooser = new JFileChooser();
			chooser.setCurrentDirectory(testBenchDirectory);
			chooser.setDialogTitle("Test repository");
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setAcceptAllFileFilterUsed(false);

			// A directory counts as a repository only if it holds testbench.sh, and Save is
			// enabled only then.
			if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) { 
				testBenchDirectory = chooser.getSelectedFile();
				File check = new File(testBenchDirectory+File.separator+"testbench.sh");
				repository_installed = check.exists();
				createTests();
				save_config.setEnabled(repository_installed);
			} else {
				System.out.println("No Selection ");
			}
		}
	};

	private void createTests() {
		if (repository_installed) {
			final File[] files = testBenchDirectory.listFiles();
			if (files == null) {
				return;
			}
			// The first pass counts the list files so the machines array can be sized exactly; the
			// second pass fills it.
			int count = 0;
			for (File file : files) {
				if (!file.isDirectory() && file.getName().endsWith(suffix)) {
					count++;
				}
			}
			final Machine[] machines = new Machine[count];
			count = 0;
			for (File file : files) {
				if (!file.isDirectory() && file.getName().endsWith(suffix)) {
					machines[count++] = new Machine(file);
				}
			}
			System.out.println("Count="+machines.length);
			// Only this repository's listener answers the list.
			for (ActionListener listener : machineType.getActionListeners()) {
				machineType.removeActionListener(listener);
			}
			machineType.removeAllItems();
			int selectedItem = 0;
			for (int i = 0; i < machines.length; i++) {
				machineType.addItem(machines[i].name);
				// The list named machineName, "c64" by default, is loaded and selected. If none
				// matches, index 0 is shown but no tree is built until the user picks an entry,
				// because the listener is added only afterwards.
				if (machines[i].name.equals(machineName)) {
					machine = machines[i];
					create_test(machine, false);
					selectedItem = i;
				}
			}
			machineType.setVisible(count > 0);
			if (count > 0) {
				machineType.setSelectedIndex(selectedItem);
			}
			machineType.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					machine = machines[machineType.getSelectedIndex()];
					create_test(machine, false);
				}
			});

			// The bench's own directory is created when absent, and the installed status then
			// follows whether mkdirs succeeded.
			File theDir = new File(rootDirectory);
			// if the directory does not exist, create it
			if (!theDir.exists()) {
				repository_installed = theDir.mkdirs();
			}
		}
		repos_status.setText("Status: "+(repository_installed ? "    I" : "Not i")+"nstalled");
	}

	private void create_test(Machine machine, boolean folder) {
		// Rebuilds the tree from scratch: folder mode keys by lowercase path, so files sort
		// alphabetically; otherwise keys are parse IDs, so files keep their order in the list.
		NEXT_ID.set(0);
		int total_programs = 0;
		testPrograms.clear();
		root.removeAllChildren();
		Set<String> keys = machine.programs.keySet();
		for (String key : keys) {
			TestProgram program = machine.programs.get(key);
			testPrograms.put(folder ? program.path.toString().toLowerCase() : key, program);
		}
		for (Map.Entry<String, TestProgram> entry : testPrograms.entrySet()) {
			TestProgram program = entry.getValue();
			DefaultMutableTreeNode node = root;
			// Each directory name along the test's parent path reuses a child with the same name
			// or appends a new one; for /r/tests/cpu/a.prg the names are r, tests and cpu.
			for (Path part : program.path.getParent()) {
				boolean create_new = true;
				Enumeration children = node.children();
				while (children.hasMoreElements()) {
					DefaultMutableTreeNode child = (DefaultMutableTreeNode)children.nextElement();
					if (part.toString().equals(child.getUserObject())) { // Part already exists
						create_new = false;
						node = child;
						break;
					}
				}
				if (create_new) {
					DefaultMutableTreeNode newChild = new DefaultMutableTreeNode(part.toString());
					node.insert(newChild,node.getChildCount());
					node = newChild;
				}
			}
			node.add(program.node);
			total_programs++;
		}

		DefaultMutableTreeNode node;
		// Descends while a node has exactly one child, skipping the shared prefix; for root to r
		// to tests to {cpu, vic} it stops at tests.
		for (node = root; !node.isLeaf() && node.getChildCount() == 1; node = node.getNextNode()) {
		}
		// When the descent reaches a leaf, as with a single test, the leaf's parent becomes the
		// root so the test stays visible; an empty root has no parent, giving null.
		if (node.isLeaf()) {
			node = (DefaultMutableTreeNode) node.getParent();
		}

		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
		model.setRoot(node);
		if (node != null) {
			// The root row is shown only when it has a single child, such as the folder of a lone
			// test.
			tree.setRootVisible(node.getChildCount() == 1);
		}
		tree.setVisible(node != null);
		dir.setText(node == null ? "No files to show." : total_programs+" file" + (total_programs == 1 ? "" : "s")+" found.");
		play.setEnabled(total_programs > 0);
	}

	/**
	 * One test list file per machine; the name is the file name minus the suffix, so
	 * "vic20-testlist.in" gives "vic20", which picks the emulator options and the screenshot file
	 * name.
	 */
	private class Machine {
		public final Path filepath;
		public final String name;
		public final byte[] fileContent;
		public final Map<String, TestProgram> programs = new Hashtable<String, TestProgram>();
		final String OPTS;
		final String OPTSEXITCODE;

		public Machine(File file) {
			filepath = Paths.get(file.toString());
			String filename=file.getName();
			name = filename.substring(0,filename.length()-suffix.length());
			OPTS = opts(name);
			OPTSEXITCODE = optsexitcode();
			fileContent = FileLoader.readFileBytes(file);
			initTests();
		}

		/**
		 * Each line reads rootpath,program,type,timeout[,options]; blank lines, lines starting
		 * with #, lines with fewer than four fields and lines with an unknown type are skipped,
		 * and a non-numeric timeout becomes 0.
		 */
		public void initTests() {
			filters(true);
			NEXT_ID.set(0);
			String fileContents = new String(fileContent, Charset.defaultCharset());
			String[] lines = fileContents.split("\n");
			for (String rawLine : lines) {
				String line = rawLine.trim();
				if (line.length() > 0 && line.charAt(0) != '#') {
					String[] args = line.split(",");
					StringBuilder extraopts = new StringBuilder();
					if (args.length >= 4) {  								//rootpath,executable,type,timeout,[opts..,opts..]
						TestType type = TestType.getType(args[2]);
						if (type != TestType.invalid) {
							String disk = args[1];
							long timeout = 0;
							try {
								timeout = Long.valueOf(args[3]);
							} catch (NumberFormatException e) {
								System.out.println("Incorrect format "+args[3]+"   "+rawLine);
							}
							// A trailing "/" lets args[0] and the file name be joined by plain
							// concatenation.
							if (args[0].length() > 0 && args[0].charAt(args[0].length()-1) != '/') {
								args[0] = args[0]+"/"; // Appending "/" to path
							}
							// Each extra field is looked up in plugin.options; otherwise a field
							// of the form key:file whose key is in plugin.mountOptions replaces
							// the disk file and appends that mount option with the file resolved
							// beside the list.
							for (int option = 4; option < args.length; option++) {
								if (plugin.options.containsKey(args[option])) {
									extraopts.append(" ").append(plugin.options.get(args[option]));
								} else  {		// may be mount
									String[] mount = args[option].split(":");
									if (mount.length == 2 && plugin.mountOptions.containsKey(mount[0])) {
										disk = mount[1];
										extraopts.append(" ").append(plugin.mountOptions.get(mount[0])).append(" ");
										extraopts.append(filepath.getParent().resolve(args[0]+mount[1]).normalize());
									}
								}
							}

							// The path is resolved against the list's directory; it is used for
							// the existence check, the tree label and the reference lookup.
							Path path = filepath.getParent().resolve(args[0]+disk).normalize(); // disk path relative to the test list
							
							TestProgram testProgram = new TestProgram(args, path, type, timeout, extraopts.toString());
							programs.put(getID(), testProgram);
						}
					}
				}
			}
		}

		protected String opts(String name) {
			// Base emulator options per machine: vic20 uses the VIC flags, c64 adds -go64, and
			// every other name gets the VIC-II set without -go64.
			switch(name) {
			case "vic20":
				return " -default -VICfilter 0 -VICextpal -VICpalette mike-pal.vpl -warp -debugcart";
			case "c64":
				return " -default -VICIIfilter 0 -VICIIextpal -VICIIpalette pepto-pal.vpl -warp -go64 -debugcart";
			default:
				return " -default -VICIIfilter 0 -VICIIextpal -VICIIpalette pepto-pal.vpl -warp -debugcart";
			}
		}

		protected String optsexitcode() {
			return " -console";
		}

		protected String runScreenshot(TestProgram test) {
			// The parsed timeout becomes -limitcycles, and the screenshot is written to
			// rootDirectory under the machine name, the same file plugin.screenshot reads.
			return OPTS + test.extraopts + " -limitcycles " + test.timeout + " -exitscreenshot " + rootDirectory + File.separator + name+".png" + " " + normalizedPath(test.args);
		}

		protected String runExitCode(TestProgram test) {
			// Unlike runScreenshot, this passes the raw timeout text from the fourth field and
			// adds the console option.
			return OPTS + OPTSEXITCODE + test.extraopts + " -limitcycles " + test.args[3] + " " + normalizedPath(test.args);
		}

		protected String runInteractive(TestProgram test) {
			// Interactive runs get no cycle limit and no screenshot, so they last until the
			// emulator is closed.
			return OPTS + test.extraopts + " " + normalizedPath(test.args);
		}

		private String normalizedPath(String[] args) {
			// Builds the program argument from args[0] and args[1], not from a mounted file.
			return filepath.getParent().resolve(args[0]+args[1]).normalize().toString();
		}
	}

	/**
	 * One parsed test line, holding its tree leaf, its last status, and the PNG bytes of its
	 * latest screenshot and reference.
	 */
	public class TestProgram {

		public long startTime = 0;
		public final String[] args;
		public final TestType type;
		public final long timeout;
		public final Path path;
		private final CustomTreeNode node;
		public byte[] screenshot;
		public byte[] reference;
		public final String extraopts;
		public Status status;

		public TestProgram(String[] args, Path path, TestType type, long timeout, String extraopts) {
			this.args = args;
			// Both images start blank, so the renderer and the comparison always have decodable
			// data.
			screenshot = reference = TestBenchPlugIn.blank_compressed;
			this.type = type;
			this.timeout = timeout;
			this.path = path;
			this.extraopts = extraopts;

			node = new CustomTreeNode(Status.idle.icon, path.getFileName().toString());
			node.test_program = this;

			// check if there are reference screenshots
			File reference_screen = new File(path.getParent()  + File.separator + "references" + File.separator + path.getFileName()+".png");

			if (reference_screen.exists()) {
				reference = FileLoader.readFileBytes(reference_screen);
			}
		}

		public void execute() {
			// A missing file is marked and skipped by calling executeNext directly, since no
			// emulator result will arrive.
			if (Files.exists(path)) {
				screenshot = TestBenchPlugIn.blank_compressed;
				String command = "";
				switch (type) {
				case exitcode:
					command += machine.runExitCode(this);
					break;
				case screenshot:
					command += machine.runScreenshot(this);
					break;
				case interactive:
					command += machine.runInteractive(this);
					break;
				default:
					updateStatus(Status.failed, true);
					return;
				}
				// Interactive tests keep their icon and start time; queued tests show playing and
				// scroll into view.
				if (type != TestType.interactive) {
					startTime = System.nanoTime();
					updateStatus(Status.playing, true);
				}
				plugin.execute(command); // execute VICE with arguments & filename
			} else {
				updateStatus(Status.fileNotFound, true);
				executeNext();
			}
		}

		public void processResult(int result) {
			// The screenshot bytes are fetched for every type, but only screenshot tests are
			// judged by them, and their exit code is ignored.
			this.screenshot = plugin.screenshot();
			if (type == TestType.screenshot) {
				updateStatus(bufferedImagesEqual() ? Status.passed : Status.failed, true);
			} else {
				// -1 means the emulator could not run or wait failed, 0 pass, 1 cycle limit
				// reached, 255 fail; any other code prints a message and leaves the status at
				// playing.
				switch(result) {
				case -1:
					updateStatus(Status.cancel, true);
					break;
				case 0:
					updateStatus(Status.passed, true);
					break;
				case 1:
					updateStatus(Status.timeOut, true);
					break;
				case 255:
					updateStatus(Status.failed, true);
					break;
				default:
					System.out.println("Test failed");
				}
			}
		}

		private boolean bufferedImagesEqual() {
			// Sizes must match exactly; then every pixel's RGB value is compared and the
			// mismatches counted, so three differing pixels print differences=3 and fail.
			int differences = 0;
			try {
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(screenshot));
				BufferedImage referenceImage = ImageIO.read(new ByteArrayInputStream(reference));
				if (image.getWidth() != referenceImage.getWidth() || image.getHeight() != referenceImage.getHeight()) {
					return false;
				}
				for (int x = 0; x < image.getWidth(); x++) {
					for (int y = 0; y < referenceImage.getHeight(); y++) {
						if (image.getRGB(x, y) != referenceImage.getRGB(x, y)) {
							differences++;
						}
					}
				}
				if (differences != 0) {
					System.out.println("differences="+differences);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return differences == 0;
		}

		public void updateStatus(Status status, boolean show) {
			// Often called from the worker thread; nodeChanged makes the tree redraw the row with
			// its new icon.
			this.status = status;
			node.setIcon(status.icon);
			DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
			model.nodeChanged(node);
			if (show) {
				// With show set, the tree scrolls to the running or finished test so progress
				// stays visible.
				TreeNode[] pathToRoot = model.getPathToRoot(node);
				tree.scrollPathToVisible(new TreePath(pathToRoot));
				frame.repaint();
			}
		}

		public void initialise() {
			updateStatus(Status.pending, false);
		}
	}

	@Override
	public void enable() {
		// The config is read once; later calls only show the frame again.
		if (!installed) {
			initialize();
		}
		frame.setVisible(true);
	}

	@Override
	public void shutDown() {
		// Stops any running emulator before the plugin and the base application shut down.
		if (run) {
			stop.actionPerformed(null);
		}
		plugin.endTests();
		super.shutDown();
	}

	private void initialize() {
		installDrivers();
		installed = true;
	}

	private void installDrivers() {
		File config = new File(rootDirectory+File.separator+"default.cfg");
		if (config.exists()) {
			final byte[] buffer = FileLoader.readFileBytes(config);
			String fileContent = new String(buffer, Charset.defaultCharset());
			// Splitting on runs of CR and LF accepts both Unix and Windows line endings and drops
			// blank lines.
			String[] lines = fileContent.split("[\r\n]+");
			// Only a file whose first line starts with "TestBench Config" and has a second line is
			// used; the installed flag is then recomputed from testbench.sh rather than trusted.
			if (lines.length > 1 && lines[0].length() > 16 && lines[0].substring(0, 16).equals("TestBench Config")) {
				testBenchDirectory = new File(lines[1]);
				repository_installed = new File(lines[1]+File.separator+"testbench.sh").exists();
				createTests();
			}
		}
	}

	public static void main(String[] args) {
		// Builds and shows the window on the event thread; closing the window exits the program.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				TestBench t = new TestBench();
				t.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); 
				t.enable();
			}
		});
	}
}
