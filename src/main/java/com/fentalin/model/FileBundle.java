/*
 * Pairs a list of file names with a list of file paths. Both lists are held by reference, not
 * copied.
 */
package com.fentalin.model;

import java.util.ArrayList;

public class FileBundle {
    ArrayList<String> fileNames;
    ArrayList<String> filePaths;
    public FileBundle(ArrayList<String> fileNames, ArrayList<String> filePaths){
        this.fileNames = fileNames;
        this.filePaths = filePaths;
    }

    public ArrayList<String> getFileNames() {
        return fileNames;
    }

    public ArrayList<String> getFilePaths() {
        return filePaths;
    }
}
