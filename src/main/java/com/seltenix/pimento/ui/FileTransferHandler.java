/*
 * Starts drag-and-drop from the file table, allowing copy or move, and exports only the first
 * selected PimFile, which is itself the Transferable; with no selection it returns null and no
 * transfer data is exported.
 */
package com.seltenix.pimento.ui;

import com.seltenix.pimento.model.PimFile;

import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

public class FileTransferHandler extends TransferHandler {
    @Override
    public int getSourceActions(JComponent source) {
        return COPY_OR_MOVE;
    }

    @Override
    protected Transferable createTransferable(JComponent source) {
        List<PimFile> files = FileTableMouseListener.getSelectedRows((JTable) source);
        if (files.isEmpty()) {
            return null;
        } else {
            return files.get(0);
        }
    }
}
