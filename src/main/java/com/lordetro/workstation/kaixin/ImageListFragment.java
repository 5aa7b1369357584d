/*
 * Shows the image files of the kxStation/image folder on external storage in a three-column grid,
 * sorted by name in descending order. loadImages fills the images list that ImageAdapter shares,
 * and each change to that list is followed by notifyDataSetChanged so the grid redraws. The
 * buttons reload the list and request a media scan of the kxStation folder, open the system
 * gallery, or hand exporting to MainActivity.
 */
package com.lordetro.workstation.kaixin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageListFragment extends Fragment {
    private View rootView;
    /**
     * Last FileItem created by loadImages or addImage.
     */
    FileItem currentImage;
    /**
     * Keeps paths ending in .jpg, .jpeg, .png or .bmp; the suffix match is case-sensitive.
     */
    private void loadImages()
    {
        // 加载本地图片
        String sDStateString = Environment.getExternalStorageState();
        if (sDStateString.equals(Environment.MEDIA_MOUNTED))
        {
            File fileDir = new File(Environment.getExternalStorageDirectory().getPath()+"/kxStation/image/");
            if( fileDir.isDirectory())
            {
                if (fileDir.listFiles() != null)
                {
                    // Cleared only when the folder can be listed; otherwise the previous entries
                    // stay.
                    images.clear();
                    File[] files = fileDir.listFiles();
                    for (File file : files)
                    {
                        String dataPath = file.getAbsolutePath();
                        if (dataPath.endsWith(".jpg") || dataPath.endsWith(".jpeg") || dataPath.endsWith(".png") || dataPath.endsWith(".bmp"))
                        {
                            currentImage = new FileItem(dataPath);
                            images.add(currentImage);
                        }
                    }
                    Comparator<FileItem> comparator = new Comparator<FileItem>()
                    {
                        public int compare(FileItem f1, FileItem f2)
                        {
                            // Negating compareTo gives descending name order, so a file named "b"
                            // comes before one named "a".
                            return -f1.getName().compareTo(f2.getName());
                        }
                    };
                    Collections.sort(images, comparator);
                }

                Log.d("file", "-----ini img------\r\n");
            }
        }
    }

    /**
     * Needs onCreateView to have run, since adapter and recyclerView are set there; scrolls to the
     * top, where the first name in descending order is.
     */
    public void refreshImages()
    {
        loadImages();
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
    }

    public void clearImages()
    {
        if( !images.isEmpty() )
        {
            images.clear();
            adapter.notifyDataSetChanged();
            Log.d("file", "-----clear all------\r\n");
        }
    }
    private RecyclerView recyclerView;
    public ImageAdapter adapter;
    /**
     * Passed by reference to ImageAdapter, so callers that change it must notify the adapter.
     */
    public List<FileItem> images = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.imglayout, container, false);

        // RecyclerView的实例初始化等操作等
        loadImages();

        recyclerView = rootView.findViewById(R.id.recyclerImg);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),3);
        recyclerView.setLayoutManager(layoutManager);


        // The adapter receives the list already filled by loadImages, so the first layout shows
        // the files.
        adapter = new ImageAdapter(images, this);
        recyclerView.setAdapter(adapter);


        return rootView;
    }

    /**
     * Appends without re-sorting, so the new image stays last until the next refresh, and scrolls
     * to it.
     */
    public void addImage(String fileName)
    {
        currentImage = new FileItem(fileName);
        images.add(currentImage);

        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(images.size() - 1);

        Log.d("file", "-----add file: " + fileName + "------\r\n");
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        rootView.findViewById(R.id.btnImgGetData).setOnClickListener(new View.OnClickListener()
                                                                     {
                                                                         @Override
                                                                         public void onClick(View v)
                                                                         {
                                                                             refreshImages();
                                                                             // After reloading, MediaScanner is given the
                                                                             // kxStation folder and the image/jpeg type.
                                                                             MediaScanner mediaScanner = new MediaScanner(getContext());
                                                                             File file = new File(Environment.getExternalStorageDirectory().getPath()+"/kxStation/");
                                                                             mediaScanner.scanFile(file, "image/jpeg");
                                                                         }
                                                                     });
                rootView.findViewById(R.id.btnAlbum).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {

                        MediaScanner mediaScanner = new MediaScanner(getContext());
                        File file = new File(Environment.getExternalStorageDirectory().getPath()+"/kxStation/");
                        // The scan is requested before the gallery opens over external images.
                        mediaScanner.scanFile(file, "image/jpeg");

                        Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivity(intent);
                    }
                });
        // Exporting is done entirely by MainActivity.exportToUsb.
        rootView.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener()
        {
                @Override
                public void onClick(View v)
                {
                    ((MainActivity) getActivity()).exportToUsb();
                }
                });

    }
}
