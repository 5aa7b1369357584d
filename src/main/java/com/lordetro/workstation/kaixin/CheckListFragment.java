/*
 * Shows product screening records as a four-column grid backed by one flat string list, where the
 * first four entries are the column headers and each following group of four is one record.
 * Records come from a SQLite file picked in the checklist folder on external storage, or from a
 * filtered query against the file last picked or saved, and are appended cell by cell through
 * addEntry. While Save is enabled the user may edit each record's note cell, then save the grid to
 * a database named after the last row's time cell or draw it as a PNG report. One onClick switch
 * serves both the fragment's buttons and the query popup's buttons, and the Save and Query buttons
 * are switched on and off to follow whether the grid holds data not yet written.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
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

//产品筛选记录查询
public class CheckListFragment extends Fragment implements View.OnClickListener
{
    private View rootView ;
    RecyclerView recyclerView;

    /**
     * Row-major cell list shared with StringAdapter: index i sits in row i/columnCount and column
     * i%columnCount, and indexes 0 to 3 hold the headers.
     */
    private List<String> entries = new ArrayList<>();
    private StringAdapter adapter;
    /**
     * Cells per record; it drives the grid span, the loops over cursor columns, the save stride
     * and the report layout, and matches the four columns of the checklist table.
     */
    final int columnCount = 4;
    private View inquireView;
    private PopupWindow popupWindow;
    List<String> databasePaths = new ArrayList<String>();
    /**
     * Path of the database last picked or saved; the query's OK handler touches no data until this
     * is set.
     */
    String databasePath;
    SQLiteDatabase database;
    /**
     * Builds the popup at the full display size, focusable so it takes input, and routes its four
     * buttons to this fragment's onClick; inquireView is kept because the query and date handlers
     * read its widgets later.
     */
    private void showInquireDialog()
    {
        Point pt = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(pt);
        inquireView = LayoutInflater.from(getActivity()).inflate(R.layout.inquirecheck, null);
        popupWindow = new PopupWindow(inquireView, pt.x, pt.y, true);
        popupWindow.setContentView(inquireView);
        inquireView.findViewById(R.id.btnCancel).setOnClickListener(this);
        inquireView.findViewById(R.id.btnOK).setOnClickListener(this);
        inquireView.findViewById(R.id.btnDataBegin).setOnClickListener(this);
        inquireView.findViewById(R.id.btnDataEnd).setOnClickListener(this);
        popupWindow.showAtLocation(inquireView, Gravity.CENTER,0,0);
    }

    /**
     * Lists every .db file in kxStation/checklist on external storage and, on a tap, loads the
     * whole checklist table of that file into the grid.
     */
    private void chooseDatabase()
    {
        // 加载本地存储数据库
        String sDStateString = Environment.getExternalStorageState();
        if (sDStateString.equals(Environment.MEDIA_MOUNTED))
        {
            File fileDir = new File(Environment.getExternalStorageDirectory().getPath()+"/kxStation/checklist/");
            if( fileDir.isDirectory())
            {
                if (fileDir.listFiles() != null)
                {
                    // The list is cleared only when the folder can be listed, so otherwise the
                    // dialog shows the paths from the previous call.
                    databasePaths.clear();
                    File[] files = fileDir.listFiles();
                    for (File file : files) // 加载数据库
                    {
                        String dataPath = file.getAbsolutePath();
                        if (dataPath.endsWith(".db"))
                            databasePaths.add(dataPath);
                    }
                }
            }
        }
        final String[] items = databasePaths.toArray(new String[databasePaths.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.database);
        builder.setTitle(R.string.str_database);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                rootView.findViewById(R.id.btnCkSave).setEnabled(false);
                rootView.findViewById(R.id.btnCkInquire).setEnabled(true);
                databasePath = databasePaths.get(item);
                database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
                try
                {
                    resetList();
                    // Each record fills columnCount cells in cursor column order, so the table's
                    // first four columns must be number, result, time and note.
                    String sql = "select * from " + "checklist";
                    Cursor cursor = database.rawQuery(sql, null);
                    String str;
                    while (cursor.moveToNext())
                    {
                        for( int i = 0; i < columnCount; ++ i)
                        {
                            str = cursor.getString(i);
                            addEntry(str);
                        }
                    }
                    cursor.close();
                    // addEntry enables Save for every cell, so it is turned off again here: the
                    // loaded data is already on disk and can now be queried.
                    rootView.findViewById(R.id.btnCkSave).setEnabled(false);
                    rootView.findViewById(R.id.btnCkInquire).setEnabled(true);
                }
                catch (SQLiteException se)
                {
                    Log.d("database", "open error \r\n");
                }
                // Reached after both success and a caught SQLiteException, so the handle is closed
                // either way.
                database.close();
            }
        });
        builder.create();
        builder.show();
    }
    /**
     * Restores the header-only grid and disables both Save and Query; when the list is already
     * empty nothing happens and the buttons keep their state.
     */
    public void resetList()
    {
        if( !entries.isEmpty())
        {
            entries.clear();
            entries.add(getResources().getString(R.string.str_number));
            entries.add(getResources().getString(R.string.str_ckResult));
            entries.add(getResources().getString(R.string.str_ckTime));
            entries.add(getResources().getString(R.string.str_note));
            adapter.notifyDataSetChanged();
            rootView.findViewById(R.id.btnCkSave).setEnabled(false);
            rootView.findViewById(R.id.btnCkInquire).setEnabled(false);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.checklistlayout, container, false);

        // RecyclerView的实例初始化等操作等
        recyclerView = rootView.findViewById(R.id.recyclerChecklist);
        // A span of columnCount puts each adapter position in column position%4, matching the flat
        // list layout.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),columnCount);
        recyclerView.setLayoutManager(layoutManager);


        // Seeds the four header cells, the same ones resetList writes back.
        entries.clear();
        entries.add(getResources().getString(R.string.str_number));
        entries.add(getResources().getString(R.string.str_ckResult));
        entries.add(getResources().getString(R.string.str_ckTime));
        entries.add(getResources().getString(R.string.str_note));

        adapter = new StringAdapter(entries);
        recyclerView.setAdapter(adapter);


        return rootView;
    }

    /**
     * Appends one cell, redraws the grid and scrolls to it; enabling Save marks the grid as
     * changed, which also unlocks editing of note cells.
     */
    public void addEntry(String item)
    {
        entries.add(item);

        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(entries.size() - 1);
        rootView.findViewById(R.id.btnCkSave).setEnabled(true);

        Log.d("database", "Check Count. "+entries.size());
    }
    //添加界面的监听
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // All five buttons share this fragment's onClick.
        rootView.findViewById(R.id.btnCkGetData).setOnClickListener(this);
        rootView.findViewById(R.id.btnCkInquire).setOnClickListener(this);
        rootView.findViewById(R.id.btnCkImport).setOnClickListener(this);
        rootView.findViewById(R.id.btnCkReport).setOnClickListener(this);
        rootView.findViewById(R.id.btnCkSave).setOnClickListener(this);
        // 默认为未更新数据，故无法查询
        rootView.findViewById(R.id.btnCkInquire).setEnabled(false);
        rootView.findViewById(R.id.btnCkSave).setEnabled(false);
        //recyclerView的Item点击事件的监听
        adapter.setOnItemClickListener(new StringAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {

                // 只可以编辑最后一列
                if( (position - columnCount + 1)%columnCount == 0 && position != (columnCount-1) && rootView.findViewById(R.id.btnCkSave).isEnabled() )
                {
                    final EditText editText = new EditText(getActivity());

                    InputFilter[] filters={new InputFilter.LengthFilter(16)};
                    editText.setFilters(filters);
                    // A cell equal to MainActivity's padding value opens as an empty field; input
                    // is capped at 16 characters.
                    editText.setText( ((MainActivity) getActivity()).padding.equals(entries.get(position)) ? "" : entries.get(position));

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setIcon(R.drawable.edit);
                    builder.setTitle(getResources().getString(R.string.str_edit));
                    builder.setView(editText);
                    builder.setPositiveButton(getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int item) {
                            // Only the in-memory list changes; the new note reaches the database
                            // on the next Save.
                            entries.set(position, editText.getText().toString());
                            adapter.notifyDataSetChanged();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.str_cancel), null);
                    builder.create();
                    builder.show();
                }
            }
        });
    }
    //具体的监听事件
    @Override
    public void onClick(View v)
    {
        // One switch handles both main-layout and popup buttons, since both register this fragment
        // as listener.
        switch (v.getId())
        {
            case R.id.btnCkGetData:
                resetList();
                break;
            case R.id.btnCkInquire:
                showInquireDialog();
                break;
            case R.id.btnCkImport:
                chooseDatabase();
                break;
            case R.id.btnCkReport:
            {
                // 输出图片报表
                final int widthPixels = 840;
                // Height allows 42 px per grid row plus title space: with 12 cells (header plus
                // two records) it is 12/4*42+60+42 = 228.
                final int heightPixels = entries.size()/columnCount*42+60 + 42;
                Bitmap bitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                TextPaint paint = new TextPaint();
                paint.setColor(Color.BLACK);
                paint.setAntiAlias(true);
                paint.setTextSize(20);
                canvas.drawColor(Color.WHITE);
                // The title's x works out to (840-20*6)/2+10 = 370, on baseline 60.
                canvas.drawText("Report", (widthPixels-20*6)/2+10, 60, paint);

                String str;
                int col;
                int row = 0;
                for( int i = 0; i < entries.size(); ++ i)
                {
                    col = i%columnCount;
                    if( col == 0 && i>0 ) ++row;
                    str = entries.get(i);
                    // Column x is col*220+10 shifted left per column, giving 10, 200, 400 and 570
                    // for columns 0 to 3; rows start at baseline 110 and step 42 px, with the
                    // header as row 0.
                    col *= 220;
                    col += 10;
                    switch( i%columnCount )
                    {
                        case 1:
                            col -= 30;
                            break;
                        case 2:
                            col -= 50;
                            break;
                        case 3:
                            col -= 100;
                            break;
                        default:
                            break;
                    }
                    canvas.drawText(str, col, 110 + 42*row, paint);
                }
                // The name uses the time cell of the last row, index entries.size()-columnCount+2;
                // with only headers present it is the time header text.
                String reportName = "checklist_"+entries.get(entries.size()-columnCount+2) +".png";
                File file = new File(((MainActivity) getActivity()).reportDir, reportName);
                // Any earlier report with the same name is removed before writing.
                if( file.exists()) file.delete();

                try
                {
                    FileOutputStream fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                }
                catch (FileNotFoundException e)
                {
                    // On a failed write a toast is shown and break leaves the switch, so the
                    // bitmap is not recycled and no viewer opens.
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.str_savefail), Toast.LENGTH_SHORT).show();
                    break;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.str_savefail), Toast.LENGTH_SHORT).show();
                    break;
                }
                bitmap.recycle();

                Intent intent = new Intent();
                //调用新的Activity,Intent.ACTION_VIEW为调用系统的图片浏览器
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile( file ), "image/*");
                getActivity().startActivity(intent);
                break;
            }
            case R.id.btnCkSave:
                if(!entries.isEmpty())
                {
                    // The file is named after the last row's time cell inside MainActivity's
                    // checklistDir, so saving again with the same last time overwrites it.
                    databasePath = ((MainActivity) getActivity()).checklistDir + entries.get(entries.size() - columnCount + 2) + ".db";

                    database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
                    try
                    {
                        // Dropping and recreating the table makes the file hold exactly the grid's
                        // current rows.
                        database.execSQL("DROP TABLE IF EXISTS " + "checklist");
                        String sql = "create table checklist(ckNumber text, ckResult text,ckDate text,ckNote text)";
                        database.execSQL(sql);
//                        表名checklist
//                        字段名：ckNumber, ckResult, ckDate, ckNote
                        for( int i = columnCount; i < entries.size(); i+=columnCount )
                        {
                            // Starting at index columnCount skips the headers; each step binds one
                            // record's four cells as parameters, e.g. i = 4 inserts cells 4 to 7.
                            database.execSQL("insert into checklist(ckNumber, ckResult,ckDate,ckNote) values(?,?,?,?)",
                                    new String[]{ entries.get(i), entries.get(i + 1),entries.get(i + 2),entries.get(i + 3)});
                        }
                        Toast.makeText(getActivity(), getResources().getString(R.string.str_savesuccess), Toast.LENGTH_SHORT).show();
                        // After a successful save, Save turns off and Query turns on against the
                        // path just written.
                        if( rootView.findViewById(R.id.btnCkSave) != null) { rootView.findViewById(R.id.btnCkSave).setEnabled(false); }
                        if( rootView.findViewById(R.id.btnCkInquire) != null ){ rootView.findViewById(R.id.btnCkInquire).setEnabled(true); }
                    }
                    catch (SQLiteException se)
                    {
                        Log.d("database", "create table or insert error \r\n");
                    }
                    database.close();
                }
                break;
            // 下面是查询界面中的对应消息
            case R.id.btnOK:
                if(databasePath != null)
                {
                    // Each checked box adds one condition joined by "and", and its values go into
                    // args in the same order as its placeholders: number and note checked give
                    // "where ckNumber=? and ckNote like ?" with two args.
                    String str = "select * from " + "checklist";
                    // 查询条件的参数值
                    List<String> args = new ArrayList<String>();
                    CheckBox checkBox = inquireView.findViewById(R.id.checkBoxNum);
                    boolean bInquireNumber = checkBox.isChecked();
                    checkBox = inquireView.findViewById(R.id.checkBoxCKResult);
                    boolean bInquireCheckResult = checkBox.isChecked();
                    checkBox = inquireView.findViewById(R.id.checkBoxTm);
                    boolean bInquireDate = checkBox.isChecked();
                    checkBox = inquireView.findViewById(R.id.checkBoxNote);
                    boolean bInquireNote = checkBox.isChecked();

                    if (bInquireNumber || bInquireCheckResult || bInquireDate || bInquireNote)
                    { str += " where "; }

                    if (bInquireNumber)
                    {
                        EditText editText = inquireView.findViewById(R.id.editText);
                        str += " ckNumber=?";
                        args.add(editText.getText().toString());
                    }
                    if (bInquireCheckResult)
                    {
                        if (bInquireNumber)
                            str += " and ";
                        Spinner spinner = inquireView.findViewById(R.id.spinnerResult);
                        str += " ckResult=?";
                        args.add(spinner.getSelectedItem().toString());
                    }
                    if (bInquireDate)
                    {
                        if (bInquireNumber || bInquireCheckResult)
                            str += " and ";
                        EditText editText = inquireView.findViewById(R.id.editTmBegin);
                        String timeBegin = editText.getText().toString();
                        editText = inquireView.findViewById(R.id.editTmEnd);
                        String timeEnd = editText.getText().toString();
                        // Dates are compared as text, so " 00:00" and " 23:59" are appended to the
                        // picked days so both whole end days fall inside the range.
                        str += " (ckDate between ? and ?)";
                        args.add(timeBegin + " 00:00");
                        args.add(timeEnd + " 23:59");
                    }
                    if (bInquireNote)
                    {
                        if (bInquireNumber || bInquireCheckResult || bInquireDate)
                            str += " and ";

                        EditText editView = inquireView.findViewById(R.id.editNote);
                        String note = editView.getText().toString();
                        // An empty note box matches cells equal to MainActivity's padding value;
                        // otherwise it is a substring match with % on both sides.
                        if (note.isEmpty())
                        {
                            str += " ckNote = ?";
                            args.add(((MainActivity) getActivity()).padding);
                        }
                        else
                        {
                            str += " ckNote like ?";
                            args.add("%" + note + "%");
                        }
                    }
                    str += ";";

                    database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
                    try
                    {
                        // Results replace the grid; as in the import, Save is switched off
                        // afterwards because addEntry turned it on.
                        resetList();
                        Cursor cursor = database.rawQuery(str, args.toArray(new String[args.size()]));
                        String itemStr;
                        while (cursor.moveToNext())
                        {
                            for( int i = 0; i < columnCount; ++ i)
                            {
                                itemStr = cursor.getString(i);
                                addEntry(itemStr);
                            }
                        }
                        cursor.close();
                        rootView.findViewById(R.id.btnCkSave).setEnabled(false);
                        rootView.findViewById(R.id.btnCkInquire).setEnabled(true);
                    }
                    catch (SQLiteException se)
                    {
                        Log.d("database", "open error \r\n");
                    }
                    database.close();
                }
            // With no break above, a confirmed query runs on into this case and closes the popup;
            // with databasePath null the OK button only closes it.
            case R.id.btnCancel:
                popupWindow.dismiss();
                break;

            case R.id.btnDataBegin:
                Calendar calendar= Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog( getActivity(),
                        new DatePickerDialog.OnDateSetListener()
                        {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
                            {
                                // DatePicker months are zero based, hence month+1; zero padding
                                // keeps yyyy-mm-dd strings in date order for the between test.
                                String ckTm = String.format("%04d-%02d-%02d", year,month+1,dayOfMonth);

                                EditText editText = inquireView.findViewById(R.id.editTmBegin);
                                editText.setText(ckTm);
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );
                datePickerDialog.show();
                break;
            case R.id.btnDataEnd:
                Calendar calendar2= Calendar.getInstance();
                // Same as the begin picker, but writes the chosen day into editTmEnd.
                DatePickerDialog datePickerDialog2 = new DatePickerDialog(  getActivity(),
                        new DatePickerDialog.OnDateSetListener()
                        {
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
                            {
                                String ckTm = String.format("%04d-%02d-%02d", year,month+1,dayOfMonth );

                                EditText editText;
                                editText = inquireView.findViewById(R.id.editTmEnd);
                                editText.setText(ckTm);
                            }
                        },
                        calendar2.get(Calendar.YEAR),
                        calendar2.get(Calendar.MONTH),
                        calendar2.get(Calendar.DAY_OF_MONTH)
                );
                datePickerDialog2.show();
                break;
        }
    }
}
