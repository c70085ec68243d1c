package callback;

import com.pelnemex.lightpdf.bean.FileEntity;

import java.util.List;

/** Hears the outcome of a document scan: all files found, then those of each app's folder. */
public interface IFileDataUpdate {
    void onUpdate(List<FileEntity> allFiles, List<FileEntity> allWeChatFiles, List<FileEntity> allQQFiles,
                  List<FileEntity> allDingTalkFiles, List<FileEntity> allWhatsAppFiles);
}
