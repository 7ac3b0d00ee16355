package com.zallador.xuebacamera.PDF;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;

import com.zallador.xuebacamera.Database.PhotoData;
import com.zallador.xuebacamera.MyCamera.CameraProcess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PDFCreator {
    /**
     * One page per photo, a quarter of CameraProcess.PictureSize plus 200 for the note; 3840x2160
     * gives 960x740 pages. PictureSize must be set before this runs. Returns false when the file
     * could not be written.
     */
    public static boolean generatePDF(String fileName, List<PhotoData> photoDatas) {
        //create document ;paint and paint options
        PdfDocument document = new PdfDocument();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(50);

        for(int i=0;i<photoDatas.size();i++)//loop through each photo
        {
            //each page contains one photo and its note
            PdfDocument.PageInfo.Builder  builder = new PdfDocument.PageInfo.Builder(CameraProcess.PictureSize.width/4,CameraProcess.PictureSize.height/4+200,i);
            PdfDocument.Page page = document.startPage(builder.create());

            //use canvas in page to draw it
            Canvas canvas = page.getCanvas();
            BitmapFactory.Options options=new BitmapFactory.Options();
            // Decodes at a quarter scale so the bitmap fills the page width.
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapFactory.decodeFile(photoDatas.get(i).getUrl(), options);
            if (bitmap != null)//a deleted or unreadable photo leaves its page with the note only
                canvas.drawBitmap(bitmap, 0,0, paint);//draw bitmap
            // The note's baseline is 100 below the image, inside the extra 200.
            canvas.drawText(photoDatas.get(i).getNote(), 50, CameraProcess.PictureSize.height/4+100, paint);//draw text
            document.finishPage(page);//end a page
        }
        // An existing file with this name is overwritten.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/XuebaCamera/pdf/" + fileName;
        File file = new File(path);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        //write document content
        boolean written = false;
        // The try closes the stream when writing fails as well.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            document.writeTo(fos);
            fos.close();//close file out put stream
            written = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();//handle exception
        } catch (IOException e) {
            e.printStackTrace();//handle exception
        }
        document.close();//close document

        return written;
    }
}
