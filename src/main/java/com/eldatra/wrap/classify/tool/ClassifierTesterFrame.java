/*
 * Swing window that gathers an agent directory path, a profile type, two default flags and a
 * presentation style, then builds classifier test profiles from them. The constructor builds the
 * agent, options and button panels in that order, and the build methods store the button groups
 * and check boxes in fields. Those fields are read later by the "Create Profile" listener, so the
 * panels must exist before the button can act. That listener loads the agent through
 * ObjectFactory, turns both radio selections into numeric codes, calls
 * SignatureProfile.getProfiles and shows the result in a SignatureProfileFrame; any exception on
 * that path goes to Informant.error instead of propagating.
 */
package com.eldatra.wrap.classify.tool;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.informant.Informant;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.wrap.agent.Agent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * A frame to create profiles that for testing of the classifier.
 */
public class ClassifierTesterFrame extends JFrame {
	/**
	 * Each type constant is both a radio button label and its action command, and the create
	 * listener matches the selected command against these strings; only Basic, Negative Methods
	 * and Remove Common NGrams map to profile codes (11, 12, 13), and any other selection is
	 * reported as unsupported.
	 */
	public static final String TYPE_BASIC = "Basic";
	public static final String TYPE_LIVE = "Live";
	public static final String TYPE_NEGATIVE_METHOD = "Negative Methods";
	public static final String TYPE_REMOVE_COMMON = "Remove Common NGrams";
	public static final String TYPE_VARIOUS = "Various Training Samples";
	public static final String TYPE_OVER_TIME = "Over Time";
	
	/**
	 * These strings are likewise labels and action commands, mapped by the create listener to
	 * presentation codes 21, 22 and 23 in declaration order.
	 */
	public static final String PRESENTATION_ONE_CHART = "One Chart";
	public static final String PRESENTATION_ONE_CHART_PER_WRAPPER = "One Chart Per Wrapper";
	public static final String PRESENTATION_ONE_CHART_PER_SAMPLE_SET = "One Chart Per Sample Set";

	private JTextField m_agentIdTextField = null;
	private int m_profileType = 0;

	/**
	 * Set by buildProfileTypePanel and read by the create listener, so it stays null until that
	 * panel is built.
	 */
	private ButtonGroup m_profileTypeButtonGroup;
	private JCheckBox m_buildNegativeMethodsCheckBox;
	private JCheckBox m_removeCommonNgramsCheckBox;
	private ButtonGroup m_presentationButtonGroup;


	/**
	 * Main entry point.
	 * 
	 * @param args The command-line arguments.
	 */
	public static void main(String[] args) {
		Windows.setSystemLookAndFeel();
		ClassifierTesterFrame frame = new ClassifierTesterFrame();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		Windows.exitSystemWhenClosed(frame);
		frame.setVisible(true);
	}


	/**
	 * Create a new instance.
	 */
	public ClassifierTesterFrame() {
		// The size is set before centering so that the centering works from the final frame
		// dimensions.
		setSize(700, 350);
		Windows.centerOnScreen(this);
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(buildAgentPanel(), BorderLayout.NORTH);
		contentPane.add(buildOptionsPanel(), BorderLayout.CENTER);
		contentPane.add(buildButtonPanel(), BorderLayout.SOUTH);
	}


	// new methods -----------------------------------------------------------------------------------

	/**
	 * Build the Agent panel.
	 * 
	 * @return The Agent panel.
	 */
	public JPanel buildAgentPanel() {
		// action listener for button
		ActionListener actionListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// When the field is empty, getParentFile returns null and JFileChooser then opens
				// in the user's default directory.
				File path = new File(m_agentIdTextField.getText());
				JFileChooser fc = new JFileChooser(path.getParentFile());
				// Only a directory can be chosen; its canonical path becomes the agent id that the
				// create listener passes to retrieveObject.
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = fc.showOpenDialog(ClassifierTesterFrame.this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = fc.getSelectedFile();
					try {
						m_agentIdTextField.setText(file.getCanonicalPath());
					} catch (IOException exception) {
						// If the canonical path cannot be resolved, the field keeps its previous
						// text.
						return;
					}
				}
			}

		};
		// create components
		m_agentIdTextField = new JTextField();
		JButton button = new JButton("Choose...");
		button.addActionListener(actionListener);
		// build panel
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		JLabel label = new JLabel("Agent:");
		panel.add(label);
		// Rigid areas add a fixed 10 pixel horizontal gap on each side of the stretching text
		// field.
		panel.add(Box.createRigidArea(new Dimension(10, 0)));
		panel.add(m_agentIdTextField);
		panel.add(Box.createRigidArea(new Dimension(10, 0)));
		panel.add(button);
		panel.setBorder(BorderFactory.createTitledBorder("Agent"));
		return panel;
	}

	/**
	 * Build the options panel.
	 * 
	 * @return The options panel.
	 */
	public JPanel buildOptionsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		// profile type
		JPanel subPanel = buildProfileTypePanel();
		// Top alignment keeps the three sub panels of different heights lined up at their upper
		// edges inside the horizontal box.
		subPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.add(subPanel);
		// defaults
		subPanel = buildDefaultsPanel();
		subPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.add(subPanel);
		// presentation
		subPanel = buildPresentationPanel();
		subPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.add(subPanel);
		// done
		panel.setBorder(BorderFactory.createTitledBorder("Options"));
		return panel;
	}

	/**
	 * Build the Profile Type panel.
	 * 
	 * @return The Profile Type panel.
	 */
	public JPanel buildProfileTypePanel() {
		// create components
		JRadioButton basicRadioButton = new JRadioButton(TYPE_BASIC);
		basicRadioButton.setActionCommand(TYPE_BASIC);
		JRadioButton negativeMethodRadioButton = new JRadioButton(TYPE_NEGATIVE_METHOD);
		negativeMethodRadioButton.setActionCommand(TYPE_NEGATIVE_METHOD);
		JRadioButton commonNgramRadioButton = new JRadioButton(TYPE_REMOVE_COMMON);
		commonNgramRadioButton.setActionCommand(TYPE_REMOVE_COMMON);
		JRadioButton variousSamplesRadioButton = new JRadioButton(TYPE_VARIOUS);
		variousSamplesRadioButton.setActionCommand(TYPE_VARIOUS);
		JRadioButton liveRadioButton = new JRadioButton(TYPE_LIVE);
		liveRadioButton.setActionCommand(TYPE_LIVE);
		JRadioButton overTimeRadioButton = new JRadioButton(TYPE_OVER_TIME);
		overTimeRadioButton.setActionCommand(TYPE_OVER_TIME);
		// create button group and add components
		m_profileTypeButtonGroup = new ButtonGroup();
		// All six buttons share one group, so at most one type can be selected at a time.
		m_profileTypeButtonGroup.add(basicRadioButton);
		m_profileTypeButtonGroup.add(negativeMethodRadioButton);
		m_profileTypeButtonGroup.add(commonNgramRadioButton);
		m_profileTypeButtonGroup.add(variousSamplesRadioButton);
		m_profileTypeButtonGroup.add(liveRadioButton);
		m_profileTypeButtonGroup.add(overTimeRadioButton);
		// build panel
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// Only three of the six grouped buttons are placed on the panel, so Various Training
		// Samples, Live and Over Time cannot be picked from this frame.
		panel.add(basicRadioButton);
		panel.add(negativeMethodRadioButton);
		panel.add(commonNgramRadioButton);
		panel.setBorder(BorderFactory.createTitledBorder("Profile Type"));
		// done
		basicRadioButton.setSelected(true);
		// Basic is preselected just before the return, so the group has a selection from the
		// start.
		return panel;
	}
		
	/**
	 * Build the Defaults panel.
	 * 
	 * @return The Defaults panel.
	 */
	public JPanel buildDefaultsPanel() {
		// create components
		m_buildNegativeMethodsCheckBox = new JCheckBox("Build Negative Methods");
		m_buildNegativeMethodsCheckBox.setActionCommand("Build Negative Methods");
		m_removeCommonNgramsCheckBox = new JCheckBox("Remove Common Ngrams");
		m_removeCommonNgramsCheckBox.setActionCommand("Remove Common Ngrams");
		// build panel
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(m_buildNegativeMethodsCheckBox);
		panel.add(m_removeCommonNgramsCheckBox);
		panel.setBorder(BorderFactory.createTitledBorder("Defaults"));
		// done
		m_buildNegativeMethodsCheckBox.setSelected(false);
		// The negative methods box is cleared and disabled, so the user cannot turn it on and its
		// value reaches getProfiles as false.
		m_buildNegativeMethodsCheckBox.setEnabled(false);
		return panel;
	}

	/**
	 * Build the Presentation panel.
	 * 
	 * @return The Presentation panel.
	 */
	public JPanel buildPresentationPanel() {
		// create components
		JRadioButton oneChartRadioButton = new JRadioButton(PRESENTATION_ONE_CHART);
		oneChartRadioButton.setActionCommand(PRESENTATION_ONE_CHART);
		JRadioButton oneChartPerWrapperRadioButton = new JRadioButton(
				PRESENTATION_ONE_CHART_PER_WRAPPER);
		oneChartPerWrapperRadioButton.setActionCommand(PRESENTATION_ONE_CHART_PER_WRAPPER);
		JRadioButton oneChartPerSampleSetRadioButton = new JRadioButton(
				PRESENTATION_ONE_CHART_PER_SAMPLE_SET);
		oneChartPerSampleSetRadioButton.setActionCommand(PRESENTATION_ONE_CHART_PER_SAMPLE_SET);
		// create button group and add components
		m_presentationButtonGroup = new ButtonGroup();
		m_presentationButtonGroup.add(oneChartRadioButton);
		m_presentationButtonGroup.add(oneChartPerWrapperRadioButton);
		m_presentationButtonGroup.add(oneChartPerSampleSetRadioButton);
		// build panel
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(oneChartRadioButton);
		panel.add(oneChartPerWrapperRadioButton);
		panel.add(oneChartPerSampleSetRadioButton);
		// One Chart is preselected just before the return, so the presentation group also starts
		// with a selection.
		panel.setBorder(BorderFactory.createTitledBorder("Presentation"));
		// done
		oneChartRadioButton.setSelected(true);
		return panel;
	}

	/**
	 * Build the button panel.
	 * 
	 * @return The button panel.
	 */
	public JPanel buildButtonPanel() {
		// action listener for button
		ActionListener actionListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Guards the getSelection call below; a selection exists by default because
					// Basic is preselected.
					if (m_profileTypeButtonGroup.getSelection() == null) {
						throw new FetchRuntimeException("No Profile Type selected");
					}
					ObjectFactory agentFactory = ObjectFactory.getFactory(Agent.class);
					// The raw text of the agent field is used as the object id, so an empty or
					// mistyped path fails here and is reported through the catch below.
					Agent agent = (Agent)agentFactory.retrieveObject(m_agentIdTextField.getText());
					int profileType = 0;
					int presentationType = 0;
					String actionCommand =
							m_profileTypeButtonGroup.getSelection().getActionCommand();
					// For example, choosing Negative Methods gives the action command "Negative
					// Methods", which fails the first test and matches the second, so profileType
					// becomes 12.
					if (actionCommand.equals(TYPE_BASIC)) {
						profileType = 11;
					} else if (actionCommand.equals(TYPE_NEGATIVE_METHOD)) {
						profileType = 12;
					} else if (actionCommand.equals(TYPE_REMOVE_COMMON)) {
						profileType = 13;
					} else {
						throw new FetchRuntimeException("Profile Type '" + actionCommand +
								"' is currently not supported.");
					}
					// The same variable is reused for the presentation selection, which is mapped
					// to 21, 22 or 23 in the same way.
					actionCommand = m_presentationButtonGroup.getSelection().getActionCommand();
					if (actionCommand.equals(PRESENTATION_ONE_CHART)) {
						presentationType = 21;
					} else if (actionCommand.equals(PRESENTATION_ONE_CHART_PER_WRAPPER)) {
						presentationType = 22; 
					} else if (actionCommand.equals(PRESENTATION_ONE_CHART_PER_SAMPLE_SET)) {
						presentationType = 23;
					} else {
						throw new FetchRuntimeException("Presentation Type '" + actionCommand +
								"' is currently not supported.");
					}

					// Both check box states are passed through unchanged alongside the agent and
					// the two codes.
					List signatureProfiles = SignatureProfile.getProfiles(agent, profileType,
							presentationType, m_buildNegativeMethodsCheckBox.isSelected(),
							m_removeCommonNgramsCheckBox.isSelected());
					// An empty result is turned into an error naming the agent, so no empty
					// profile frame is opened.
					if (signatureProfiles.isEmpty()) {
						throw new FetchRuntimeException("Agent '" + agent.getId() +
								"' does not have any classification.");
					}
					// Each successful click opens a separate profile frame; this tester window
					// stays open.
					SignatureProfileFrame frame = new SignatureProfileFrame(signatureProfiles);
					frame.setVisible(true);
				} catch (Exception exception) {
					// Catching Exception means the unsupported type errors, retrieval failures and
					// empty result errors above are all shown to the user here, and the handler
					// simply returns.
					Informant.error(exception);
				}
			}

		};
		// create components
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		JButton okButton = new JButton("Create Profile");
		okButton.addActionListener(actionListener);
		// build panel
		panel.add(Box.createHorizontalGlue());
		panel.add(okButton);
		panel.add(Box.createHorizontalGlue());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return panel;
	}
	
}
