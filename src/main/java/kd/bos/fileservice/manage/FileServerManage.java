/*
 * A contract for inspecting a file server: its status, its disks, the file trees and listings on a
 * disk, and copy or remove scripts built as text for given paths. Disk listings fill their space
 * figures only when withSpaceMsg is true.
 */
package kd.bos.fileservice.manage;

import java.io.IOException;
import java.util.List;

/**
 * 文件服务管理: reports on a file server and browses its disks.
 */
public interface FileServerManage {

	FileServerMsgInfo getFileServerMsgInfo();

	List<DiskUrlInfo> getDiskUrlInfoList(boolean withSpaceMsg) throws IOException;

	String getFileMsgTreeJsonData(String diskUrl, int depth);

	FileMsgInfo getFileMsgInfo(String diskUrl, String filePath) throws IOException;

	List<FileMsgInfo> getChildrenFileMsgInfoList(String diskUrl, String filePath) throws IOException;

	List<FileMsgInfo> getMatchFileMsgInfoList(String diskUrl, String matchRules, int depth) throws IOException;

	String buildCopyScript(String diskUrl, String targetDiskUrl, String... filePaths);

	String buildRmScript(String diskUrl, String... filePaths);
}
