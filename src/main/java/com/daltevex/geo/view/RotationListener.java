/*
 * Advances a label's rotation by one degree per action event, taking the remainder so that it
 * stays below 360.
 */
package com.daltevex.geo.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RotationListener implements ActionListener {
    final EnhancedJLabel label;

    RotationListener(EnhancedJLabel label) {
        this.label = label;
    }

    public void actionPerformed(ActionEvent e) {
        label.setRotation((label.getRotation() + 1d) % 360);
    }
}
