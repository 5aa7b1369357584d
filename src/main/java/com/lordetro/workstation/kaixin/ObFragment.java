/*
 * Shows records as a six-column text grid, header captions first, and moves them between that grid
 * and SQLite files holding a table named ob. Import lists the .db files under kxStation/ob on
 * external storage and loads one. The inquire popup's checkboxes build a parameterised WHERE
 * clause that runs against dbPath. Save rewrites the table in a file named from the grid, and
 * report draws the grid to a PNG and opens it. The items list is shared with StringAdapter, so
 * every change is followed by notifyDataSetChanged, and dbPath must be set by import or save
 * before a query runs.
 */
package com.lordetro.workstation.kaixin;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One onClick serves both the main layout's buttons and the popup's buttons, which it tells apart
 * by view id.
 */
public class ObFragment extends Fragment implements View.OnClickListener{
    RecyclerView recyclerView;
    /**
     * A flat cell list read six at a time: entry i sits in row i / 6 and column i % 6. Entries 0
     * to 5 are always the header captions, so data rows start at index 6.
     */
    private List<String> items=new ArrayList<String>();
    StringAdapter adapter;
    private View rootView;
    /**
     * Sets the grid width, the number of columns read from each cursor row, and the step used when
     * splitting items into rows.
     */
    final int columnCount = 6;
    /**
     * Recreated by each showInquireDialog call. The date listeners and the query read their fields
     * through popupView, so those handlers need the popup to have been shown first.
     */
    private PopupWindow popupWindow;
    private View popupView;

    /**
     * Opened per operation and closed at its end, so no connection is held between clicks.
     */
    SQLiteDatabase database;
    /**
     * Set when a file is picked in the import dialog or written by save; the popup query runs only
     * when it is non-null.
     */
    String dbPath;
    /**
     * Kept in the same order as the dialog's items, so the index the dialog reports picks the
     * matching path.
     */
    List<String> dbFiles=new ArrayList<>();
    /**
     * Inflates a new popup that fills the whole display, so earlier entries in its fields are not
     * kept, and routes its six buttons to onClick. The true flag makes the popup focusable so its
     * text fields can take input.
     */
    private void showInquireDialog(){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        popupView = inflater.inflate(R.layout.inquireob, null);
        popupWindow = new PopupWindow(popupView,point.x,point.y,true);


        popupWindow.setContentView(popupView);

        View item = popupView.findViewById(R.id.btnObCancel);
        item.setOnClickListener(this);
        item = popupView.findViewById(R.id.btnObOK);
        item.setOnClickListener(this);
        item = popupView.findViewById(R.id.btnDataBeginOB);
        item.setOnClickListener(this);
        item = popupView.findViewById(R.id.btnDataEndOB);
        item.setOnClickListener(this);
        item = popupView.findViewById(R.id.btnEDABeg);
        item.setOnClickListener(this);
        item = popupView.findViewById(R.id.btnEDAEnd);
        item.setOnClickListener(this);

        popupWindow.showAtLocation(popupView, android.view.Gravity.CENTER, 0, 0);
    }

    private void chooseDatabase(){
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            File dbpath =  new File(android.os.Environment.getExternalStorageDirectory().getPath()+"/kxStation/ob/");
            if(dbpath.isDirectory()){
                if(dbpath.listFiles()!=null){
                    // The list is cleared only after a successful listing. If storage is not
                    // mounted or the folder cannot be read, the dialog offers the paths found last
                    // time.
                    dbFiles.clear();
                    File[] dbFileArr = dbpath.listFiles();
                    for(File f:dbFileArr){
                        String name = f.getAbsolutePath();
                        if(name.endsWith(".db")){
                            dbFiles.add(name);
                        }
                    }
                }
            }
        }
        String[] paths = new String[dbFiles.size()];
        paths = dbFiles.toArray(paths);
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
        dialog.setIcon(R.drawable.database);
        dialog.setTitle(R.string.str_database);
        dialog.setItems(paths, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rootView.findViewById(R.id.btnOBSave).setEnabled(false);
                rootView.findViewById(R.id.btnOBInquire).setEnabled(true);

                // which indexes dbFiles directly because paths was built from it in the same
                // order.
                dbPath = dbFiles.get(which);
                // openOrCreate makes an empty file if the path no longer exists. The select then
                // throws, the exception is caught, and the grid keeps only its header because
                // resetList already ran.
                database=SQLiteDatabase.openOrCreateDatabase(dbPath, null);
                try{
                    resetList();
                    Cursor cur = database.rawQuery("select * from ob",null);
                    while(cur.moveToNext()){
                        // select * is read by position, so the first six columns must be in the
                        // order save creates them: obDate, obNumber, obAnimal, obFormula, obGA,
                        // obEDA.
                        for(int num=0;num<columnCount;num++){
                            addItem(cur.getString(num));
                        }
                    }
                    cur.close();
                    // Each addItem call enabled Save, so it is turned off again: rows just read
                    // from a file need no saving, and Inquire now has a file to query.
                    rootView.findViewById(R.id.btnOBSave).setEnabled(false);
                    rootView.findViewById(R.id.btnOBInquire).setEnabled(true);
                }catch(SQLiteException se){
                    Log.d("database", "open error \r\n");
                }
                database.close();
            }
        });

        dialog.create();
        dialog.show();
    }

    /**
     * Puts back only the six header captions and disables Save and Inquire; callers that load rows
     * afterwards turn them back on. The list is empty only before onCreateView has filled it, and
     * in that case nothing is done.
     */
    public void resetList(){
        if(!items.isEmpty()) {
            items.clear();
            items.add(getResources().getString(R.string.str_ckTime));
            items.add(getResources().getString(R.string.str_number));
            items.add(getResources().getString(R.string.str_animal));
            items.add(getResources().getString(R.string.str_formula));
            items.add(getResources().getString(R.string.str_GY));
            items.add(getResources().getString(R.string.str_EDA));
            adapter.notifyDataSetChanged();
            rootView.findViewById(R.id.btnOBSave).setEnabled(false);
            rootView.findViewById(R.id.btnOBInquire).setEnabled(false);
        }
    }
    /**
     * A grid with columnCount spans lays out six cells per row, so the flat list appears as a
     * table whose first row is the header.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.oblayout, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerOBlist);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));
        items.clear();
        items.add(getResources().getString(R.string.str_ckTime));
        items.add(getResources().getString(R.string.str_number));
        items.add(getResources().getString(R.string.str_animal));
        items.add(getResources().getString(R.string.str_formula));
        items.add(getResources().getString(R.string.str_GY));
        items.add(getResources().getString(R.string.str_EDA));
        adapter = new StringAdapter(this.items);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    /**
     * Appends one cell and rebinds the whole grid, so loading one row of six cells causes six full
     * refreshes. Adding any cell enables Save.
     */
    public void addItem(String item){
        items.add(item);
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(items.size() - 1);
        final View btn = rootView.findViewById(R.id.btnOBSave);
        btn.setEnabled(true);
        Log.d("database", "OB Count. "+items.size());
    }

    /**
     * Listeners are attached here, after onCreateView has built rootView. Save stays disabled
     * until a cell is added, and Inquire until a file is loaded or saved.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View btn = rootView.findViewById(R.id.btnOBGetData);
        btn.setOnClickListener(this);
        btn = rootView.findViewById(R.id.btnOBInquire);
        btn.setOnClickListener(this);
        btn = rootView.findViewById(R.id.btnOBImport);
        btn.setOnClickListener(this);
        btn = rootView.findViewById(R.id.btnOBReport);
        btn.setOnClickListener(this);
        btn = rootView.findViewById(R.id.btnOBSave);
        btn.setOnClickListener(this);
        btn.setEnabled(false);
        rootView.findViewById(R.id.btnOBInquire).setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        // Only the four date cases assign mDP, and the check after the switch shows it for exactly
        // those ids, so it is never null there.
        DatePickerDialog mDP = null;
        switch (v.getId()){
            case R.id.btnEDABeg:
                Calendar edaBeginCal = Calendar.getInstance();
                mDP=new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // month arrives 0-based, so 0 becomes 01. Zero-padding to 4, 2 and 2
                        // digits makes the text sort in date order, which the between comparisons
                        // in the query rely on.
                        String display=String.format("%04d-%02d-%02d", year, month+1, dayOfMonth);
                        EditText editEdaBegin = popupView.findViewById(R.id.editTextEDABeg);
                        editEdaBegin.setText(display);
                    }
                },edaBeginCal.get(Calendar.YEAR),edaBeginCal.get(Calendar.MONTH),edaBeginCal.get(Calendar.DATE));
                break;
            case R.id.btnEDAEnd:
                Calendar edaEndCal = Calendar.getInstance();
                mDP=new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        String display=String.format("%04d-%02d-%02d", year, month+1, dayOfMonth);
                        EditText editEdaEnd = popupView.findViewById(R.id.editEDAEnd);
                        editEdaEnd.setText(display);
                    }
                },edaEndCal.get(Calendar.YEAR),edaEndCal.get(Calendar.MONTH),edaEndCal.get(Calendar.DATE));
                break;
            case R.id.btnObOK:

                // Without a chosen file nothing is queried. Either way, control falls through to
                // the cancel case, which closes the popup.
                if (dbPath != null) {
                    String sql = "select * from ob";
                    // values bound to the "?" placeholders of the query
                    List<String> args = new ArrayList<>();
                    Boolean hasFilter = false;
                    CheckBox cb = popupView.findViewById(R.id.checkBoxTmOB);
                    Boolean filterDate = cb.isChecked();

                    cb = popupView.findViewById(R.id.checkBoxNumOB);
                    Boolean filterCowNum = cb.isChecked();

                    cb = popupView.findViewById(R.id.checkBoxAnimal);
                    Boolean filterAnimal = cb.isChecked();
                    cb = popupView.findViewById(R.id.checkBoxFormula);
                    Boolean filterFormula = cb.isChecked();
                    cb = popupView.findViewById(R.id.checkBoxGY);
                    Boolean filterGY = cb.isChecked();
                    cb = popupView.findViewById(R.id.checkEDA);
                    Boolean filterEDA = cb.isChecked();
                    // The where keyword is added once when any box is checked, and each later
                    // filter adds "and" in front only when hasFilter shows an earlier one. For
                    // example, checking number and animal gives where obNumber=? and obAnimal = ?
                    // with args [number, animal].
                    if (filterDate || filterCowNum || filterAnimal || filterFormula || filterGY || filterEDA) {
                        sql = sql + " where ";
                    }
                    if (filterDate) {
                        EditText editTmBeginOB = popupView.findViewById(R.id.editTmBeginOB);
                        String startDT = editTmBeginOB.getText().toString();
                        EditText editTmEndOB = popupView.findViewById(R.id.editTmEndOB);
                        String endDT = editTmEndOB.getText().toString();
                        // The picked days get a start and an end time so that, compared as text,
                        // values on those days that carry a time after the date fall inside the
                        // range.
                        sql = sql + " (obDate between ? and ?)";
                        args.add(startDT + " 00:00");
                        args.add(endDT + " 23:59");
                        hasFilter = true;
                    }
                    if (filterCowNum) {
                        EditText editNumber = popupView.findViewById(R.id.editTextNumOB);
                        String cowNum = editNumber.getText().toString();
                        if (hasFilter)
                            sql += " and ";
                        sql = sql + " obNumber=?";
                        args.add(cowNum);
                        hasFilter = true;
                    }
                    if (filterAnimal) {
                        Spinner sp = popupView.findViewById(R.id.spinnerAnimal);
                        String animal = sp.getSelectedItem().toString();
                        if (hasFilter)
                            sql += " and ";
                        sql = sql + " obAnimal = ?";
                        args.add(animal);
                        hasFilter = true;
                    }
                    if (filterFormula) {
                        Spinner sp = popupView.findViewById(R.id.spinnerFormula);
                        String obFormula = sp.getSelectedItem().toString();
                        if (hasFilter)
                            sql += " and ";
                        sql = sql + " obFormula = ?";
                        args.add(obFormula);
                        hasFilter = true;
                    }
                    if (filterGY) {
                        EditText editGY = popupView.findViewById(R.id.editTextGY);
                        String gy = editGY.getText().toString();
                        if (hasFilter)
                            sql += " and ";

                        // An empty box matches rows whose obGA is the empty string, since like
                        // '%%' would match every non-null value instead.
                        if (gy.isEmpty()) {
                            sql = sql + " obGA = ''";
                        } else {
                            sql = sql + " obGA like ?";
                            // This is a contains-match; a % or _ typed into the box acts as a
                            // wildcard as well.
                            args.add("%" + gy + "%");
                        }
                        hasFilter = true;
                    }
                    if (filterEDA) {
                        EditText editEda = popupView.findViewById(R.id.editTextEDABeg);
                        String begDT = editEda.getText().toString();
                        editEda = popupView.findViewById(R.id.editEDAEnd);
                        String endDT = editEda.getText().toString();
                        if (hasFilter)
                            sql += " and ";
                        // Unlike obDate, the EDA bounds are the bare picked dates with no time
                        // added.
                        sql = sql + " (obEDA between ? and ?)";
                        args.add(begDT);
                        args.add(endDT);
                        hasFilter = true;
                    }
                    sql += ";";
                    database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
                    try {
                        resetList();
                        // Each filter appends its placeholders and its args in the same step, so
                        // the array lines up with the ? marks in order.
                        Cursor cur = database.rawQuery(sql, args.toArray(new String[args.size()]));

                        while (cur.moveToNext()) {
                            for (int num = 0; num < columnCount; num++) {
                                addItem(cur.getString(num));
                            }
                        }
                        cur.close();
                        // Turned off again because addItem enabled Save for each cell read.
                        rootView.findViewById(R.id.btnOBSave).setEnabled(false);
                        rootView.findViewById(R.id.btnOBInquire).setEnabled(true);
                    } catch (SQLiteException se) {
                        Log.d("database", "open error \r\n");
                    }
                    database.close();
                }

            // Reached both by a cancel tap and by fall-through from OK.
            case R.id.btnObCancel:
                popupWindow.dismiss();
                break;
            case R.id.btnDataBeginOB:
                Calendar obBeginCal = Calendar.getInstance();
                mDP=new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        String display=String.format("%04d-%02d-%02d", year, month+1, dayOfMonth);
                        EditText editTmBeginOB = popupView.findViewById(R.id.editTmBeginOB);
                        editTmBeginOB.setText(display);
                    }
                },obBeginCal.get(Calendar.YEAR),obBeginCal.get(Calendar.MONTH),obBeginCal.get(Calendar.DATE));
                break;
            case R.id.btnDataEndOB:
                Calendar endCal = Calendar.getInstance();
                mDP=new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        String display=String.format("%04d-%02d-%02d", year, month+1, dayOfMonth);
                        EditText editTmEndOB = popupView.findViewById(R.id.editTmEndOB);
                        editTmEndOB.setText(display);
                    }
                },endCal.get(Calendar.YEAR),endCal.get(Calendar.MONTH),endCal.get(Calendar.DATE));

            break;
            case R.id.btnOBGetData:
                // Clears the grid back to the header row.
                resetList();
                break;
            case R.id.btnOBInquire:
                showInquireDialog();
                break;
            case R.id.btnOBImport:
                chooseDatabase();
                break;
            case R.id.btnOBSave:
                if (!items.isEmpty()) {
                    // The file takes its name from the first cell of the last row, at index size -
                    // 6. With 18 cells (the header plus two rows) that is index 12.
                    dbPath = ((MainActivity)getActivity()).obDir+items.get(items.size()-columnCount)+".db";

                    database=SQLiteDatabase.openOrCreateDatabase(dbPath, null);
                    try{
                        // Dropping and recreating the table makes the file hold exactly the grid's
                        // current rows, in the column order the loaders read back.
                        database.execSQL("DROP TABLE IF EXISTS ob");
                        database.execSQL("create table ob(obDate text, obNumber text,obAnimal text,obFormula text,obGA text,obEDA text )");

                        // Starts at 6 to skip the header and inserts one row per six cells; with
                        // 18 cells it inserts the rows starting at indices 6 and 12.
                        for(int num=columnCount;num<items.size();num+=columnCount){
                            database.execSQL("insert into ob(obDate, obNumber,obAnimal,obFormula,obGA,obEDA) values(?,?,?,?,?,?)",
                                    new String[]{items.get(num),items.get(num+1),items.get(num+2),items.get(num+3),items.get(num+4),items.get(num+5)});
                        }
                        Toast.makeText(getActivity(),getResources().getString(R.string.str_savesuccess),Toast.LENGTH_SHORT).show();
                        if(rootView.findViewById(R.id.btnOBSave)!=null){
                            rootView.findViewById(R.id.btnOBSave).setEnabled(false);
                        }
                        if(rootView.findViewById(R.id.btnOBInquire)!=null){
                            rootView.findViewById(R.id.btnOBInquire).setEnabled(true);
                        }
                    }catch(SQLiteException se){
                        Log.d("database","create table or insert error \r\n");
                    }
                    database.close();
                }
                break;
            case R.id.btnOBReport:
                // At 140 px per column the width is 840 px. The height is 42 px per grid row,
                // header included, plus 102 px, so 18 cells give 42*3+60+42 = 228.
                int imgWidth = 140*columnCount;
                int imgHeight = 42*(items.size()/columnCount)+60+42;
                Bitmap bitmap = Bitmap.createBitmap(imgWidth,imgHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                TextPaint paint = new TextPaint();
                paint.setColor(Color.BLACK);
                paint.setAntiAlias(true);
                paint.setTextSize(20);

                canvas.drawColor(Color.WHITE);
                // The title baseline sits at y 60, above the first grid line at y 110.
                canvas.drawText("Report", 370, 60, paint);
                int lineNum=0;
                for(int num=0;num<items.size();num++){
                    // lineNum advances whenever a new row begins (column 0), except at the very
                    // first cell. The header is therefore drawn at y 110 and each later row 42 px
                    // lower, e.g. y 152 and 194.
                    int posY = lineNum*42+110;
                    int indexMod = num % columnCount;
                    int offset = 0;
                    if( indexMod== 0){
                        if(num>0) lineNum++;
                        posY = lineNum*42+110;
                    }
                    // Per-column nudges are added on top of the 130 px spacing, and column 0 gets
                    // none. For column 2, x = 10 + 2*130 + 120 = 390.
                    switch (indexMod){
                        case 1:offset = 40;break;
                        case 2:offset = 120;break;
                        case 3:offset = 70;break;
                        case 4:offset = 60;break;
                        case 5:offset = 20;break;
                    }

                    canvas.drawText(items.get(num),10+(num%columnCount)*130+offset, posY, paint);
                }

                // Named from the same cell as the save file, with an ob_ prefix, inside the
                // activity's reportDir.
                String fName = "ob_" + items.get(items.size()-columnCount)+".png";
                File file = new File(((MainActivity)getActivity()).reportDir,fName);

                if(file.exists()){
                    file.delete();
                }

                try {
                    FileOutputStream pngOut = new FileOutputStream(file);
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, pngOut);
                    pngOut.flush();
                    pngOut.close(); //关闭文件流
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.str_savefail), Toast.LENGTH_SHORT).show();
                    // On a write failure a toast is shown and the viewer is not launched.
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.str_savefail), Toast.LENGTH_SHORT).show();
                    break;
                }

                // The pixels are no longer needed once they have been compressed into the file.
                bitmap.recycle();

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(file);
                intent.setDataAndType(uri, "image/*");

                getActivity().startActivity(intent);
                break;
            default:
                break;
        }
        if(v.getId()==R.id.btnDataEndOB|| v.getId()==R.id.btnDataBeginOB||
                 v.getId()==R.id.btnEDABeg || v.getId()==R.id.btnEDAEnd){
            mDP.show();
        }
    }
}
