/*
 * Stand-in for JediTerm's terminal widget, which no registry here serves: a plain Swing panel
 * that shows what its connector reads and sends what is typed into it. It is no terminal
 * emulator: escape sequences are shown as they come.
 */
package com.jediterm.terminal.ui;

import com.jediterm.terminal.TtyConnector;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class JediTermWidget extends JPanel {
    private final JTextArea screen = new JTextArea(24, 80);
    private TtyConnector ttyConnector;

    public JediTermWidget() {
        super(new BorderLayout());
        screen.setEditable(false);
        screen.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                try {
                    ttyConnector.write(String.valueOf(c == '\n' ? '\r' : c));
                } catch (IOException ex) {
                    screen.append("\n" + ex.getMessage() + "\n");
                }
            }
        });
        add(new JScrollPane(screen), BorderLayout.CENTER);
    }

    public void setTtyConnector(TtyConnector ttyConnector) {
        this.ttyConnector = ttyConnector;
    }

    /**
     * Reads the connector on a thread of its own until it ends.
     */
    public void start() {
        setName(ttyConnector.getName());
        Thread reader = new Thread(() -> {
            char[] buf = new char[1024];
            try {
                int n;
                while ((n = ttyConnector.read(buf, 0, buf.length)) >= 0) {
                    String text = new String(buf, 0, n);
                    SwingUtilities.invokeLater(() -> screen.append(text));
                }
            } catch (IOException e) {
                SwingUtilities.invokeLater(() -> screen.append("\n" + e.getMessage() + "\n"));
            }
        }, "terminal-" + ttyConnector.getName());
        reader.setDaemon(true);
        reader.start();
    }
}
