/*
 * Builds the localized messages, labels and help texts shown by the voice screens by reading
 * string resources from the Resources given to the constructor and joining them with fixed spaces,
 * punctuation and line breaks. Public methods return finished Strings, except getResources,
 * getAppTitleResId and isEnabled. Private helpers build shared pieces. The text-length warnings
 * chain together: tooLongTextMessage starts a StringBuilder with the character count, a limit line
 * is appended by appendLowercaseString or by inline code, and the caller adds its own advice. Only
 * playOnInitMessage, recordingProgressMessage and openLastFileMessage check resources for null;
 * the rest read it without a check.
 */
package app.voice.ui;

import android.content.res.Resources;

import app.explorer.file.FileInfo;

import com.valrelin.vttvfullpro.R;

public class MessageProvider {
    /**
     * Source of every string here; set once in the constructor and shared by all builders.
     */
    private final Resources resources;

    public MessageProvider(Resources resources) {
        this.resources = resources;
    }

    /**
     * Supplies the first line of versionInfo; only the app_name_full_pro_end string is returned.
     */
    private String getAppName() {

        resources.getString(R.string.app_name_pdf_pro_end);
        return resources.getString(R.string.app_name_full_pro_end);
    }

    /**
     * Lowercases with the default locale's rules. On any exception, such as a NullPointerException
     * for null input, it prints the trace and returns the input unchanged, so null comes back as
     * null.
     */
    private String toLowerCaseSafe(String input) {
        try {
            input = input.toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }

    /**
     * Appends one limit line of the form '<max chars label> <lowercased name>: <R.string._3_850
     * text>' followed by a blank line. The name comes from resourceId and is lowercased before it
     * is placed after the label; the limit text is the same whatever resourceId is passed.
     */
    private void appendLowercaseString(StringBuilder builder, int resourceId) {
        String temp = resources.getString(resourceId);
        temp = toLowerCaseSafe(temp);
        builder.append(resources.getString(R.string.max_number_of_charts_allow_to));
        builder.append(" ");
        builder.append(temp);
        builder.append(": ");
        builder.append(resources.getString(R.string._3_850));
        builder.append("\n\n");
    }

    /**
     * Estimates the number of output files as floor(textLength / maxChars) + 1, then puts the
     * translated label in front. Example: 10000 / 4000 = 2.5, cast to 2, plus 1 gives 3. An exact
     * multiple such as 8000 / 4000 = 2.0 also gets the extra one and gives 3.
     */
    private String approximateFileCountMessage(int textLength, int maxChars) {
        double temp = (double) textLength / maxChars;
        int approximateFiles = (int) temp + 1;
        String numberAsString = "";
        try {
            numberAsString = String.valueOf(approximateFiles);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuilder builder2 = new StringBuilder();
        builder2.append(resources.getString(R.string.approximate_number_of_files_will_generate));
        builder2.append(": ");
        builder2.append(numberAsString);
        return builder2.toString();
    }

    /**
     * Starts the too-long warning shared by shareVoiceMessage, saveVoiceWarning and
     * shareTextMessage: a heading, the character count formatted by FileInfo.formatLong, and a
     * blank line. It returns the StringBuilder rather than a String so callers keep appending to
     * the same buffer.
     */
    private StringBuilder tooLongTextMessage(int textLength) {
        StringBuilder builder = new StringBuilder();
        builder.append(resources.getString(R.string.text_is_too_long));
        builder.append("\n");
        builder.append(resources.getString(R.string.number_of_characters));
        builder.append(" ");
        // If formatting fails, the count is left out but the trailing blank line is still added,
        // so the layout the callers build on stays the same.
        try {
            builder.append(FileInfo.formatLong(textLength));
        } catch (Exception e) {
            e.printStackTrace();
        }
        builder.append("\n\n");
        return builder;
    }

    /**
     * Returns false on every call and reads no state.
     */
    public boolean isEnabled(){
        return false;
    }
    public String playFromStartLabel(){
        return
                resources.getString(R.string.play)+" "+
                resources.getString(R.string.from_beginning);
    }

    /**
     * Two-line label with the cdt text on top and stop below; cdtEndLabel and cdtFinishedLabel use
     * the same layout.
     */
    public String cdtStopLabel(){
        return resources.getString(R.string.cdt)+"\n"
                +resources.getString(R.string.stop);
    }
    
    public String exitAppLabel(){
     
        return
                resources.getString(R.string.exit)+" "+
                        resources.getString(R.string.app);
    }
    
    /**
     * Lists the accepted file types after a blank line. '.txt' is a literal, while the PDF and
     * HTML/EPUB/DOC entries come from resources, and the list ends with a period.
     */
    public String cannotOpenFileMessage(){
        String mesg = "";
        mesg += resources.getString(R.string.app_can_not_open_this_file);
        mesg += "\n\n";
        
        mesg += resources.getString(R.string.files_types_allowed);
        mesg += "\n";

        mesg += ".txt";
        mesg += ", "+resources.getString(R.string.pdf);
        mesg += ", "+ resources.getString(R.string.html_epub_doc)+".";
        
        return mesg;
    }
    
    /**
     * Shared tail that deleteAllExplanation and copyTextExplanation append after a blank line.
     */
    public String hideButtonExplanation(){
        String mesg = resources.getString(R.string.hide_button_explanation);
        mesg += " "+ resources.getString(R.string.show_elements_on_ui)+".";
        return mesg;
    }

    /**
     * The first line is the app name from getAppName. The second is the version label followed by
     * a version number fixed in code, not read from resources.
     */
    public String versionInfo(){
        return getAppName()+"\n"+resources.getString(R.string.version)+" 14.4";
    }

    /**
     * Joins the credits text and the license sections in the order read here, with blank lines
     * between them and one trailing blank line.
     */
    public String creditsText(){
        String mesg = "";
        mesg += resources.getString(R.string.credits_info);
        mesg += "\n\n"+resources.getString(R.string.credits_info_licenses);
        mesg += "\n\n"+resources.getString(R.string.credits_info_licenses_pdf);
        mesg += "\n\n"+resources.getString(R.string.credits_info_licenses_full);
        mesg += "\n\n"+resources.getString(R.string.credits_info_licenses_doc);
        mesg += "\n\n"+resources.getString(R.string.credits_info_licenses_end);
        mesg += "\n\n"+resources.getString(R.string.thanks);
        mesg += "\n\n";
        
        return mesg;
    }
    
    /**
     * Reuses enterUrlPrompt for its second line, so changing that prompt changes this message too.
     */
    public String emptyTextMessage() {
        String msg = resources.getString(R.string.text_box_is_empty);
        msg +="\n"+enterUrlPrompt();
        return msg;
    }
    
    public String enterUrlPrompt(){
        return
                resources.getString(R.string.enter_url);
    }

    /**
     * Help text in three parts: two explanation paragraphs, the player info, then a title boxed
     * between dashed rule lines with the dialog explanation below it.
     */
    public String audioToTextHelp() {
        return
                resources.getString(R.string.audio_to_text_explanation)+"\n\n"+
                        resources.getString(R.string.audio_player)+"\n\n"+
                        resources.getString(R.string.info_mp_explanation)+
                        "\n----------------------\n"+
                        resources.getString(R.string.audio_to_text_title)+
                        "\n----------------------\n"+
                        resources.getString(R.string.audio_texto_dialog_explanation)
                ;
    }

    /**
     * Pager help: the explanation, the pager title and its description, then a line naming the PDF
     * and HTML/EPUB/DOC types, ending in a colon, followed by the per-page info explanation.
     */
    public String pagerHelp(){
        String mesg="";
        mesg += resources.getString(R.string.text_to_voice_plus_explanation)+"\n\n"+
                resources.getString(R.string.pager)+"\n"+
                resources.getString(R.string.pager_explanation);
        mesg += "\n\n"+resources.getString(R.string.pdf);
        mesg += ", "+resources.getString(R.string.html_epub_doc);
        
        mesg += ":\n";
        mesg += resources.getString(R.string.info_page_explanation);
        
        return mesg;
    }

    public String pagerOffLabel(){
        return resources.getString(R.string.pager)+" "+resources.getString(R.string.off);
    }
    /**
     * Unlike pagerOffLabel, the on label also carries the pager explanation after a blank line.
     */
    public String pagerOnLabel(){
        return resources.getString(R.string.pager)+" "+resources.getString(R.string.on)+"\n\n"+resources.getString(R.string.pager_explanation);
    }

    public String otherVersionsMessage(){
        String mesg="";
        mesg+= resources.getString(R.string.there_is_others_versions)+".";
        mesg+="\n\n"+resources.getString(R.string.versions_explanations);
        mesg+="\n\n"+resources.getString(R.string.find_on_market);
        return  mesg;
    }

    public String deleteAllTextLabel(){
        return resources.getString(R.string.delete_all_text)+" (X)";
    }
    
    /**
     * With null resources this returns an empty string. The second line is added only when cT is
     * non-zero; for example, cT = 0 gives the title alone.
     */
    public String playOnInitMessage(long cT) {
        String msg = "";
        if(resources != null)
            msg += resources.getString(R.string.play_on_init_title);
        
        if(cT != 0 && resources != null)
            msg +="\n"+resources.getString(R.string.play_on_init_cdt_pause_play);
        
        return msg;
    }
    
    /**
     * States whether the remember-history preference is activated or deactivated, ending with a
     * period. It then repeats the preference title and its summary after a blank line.
     */
    public String rememberHistoryMessage(boolean preferenceActivated) {
        
        String msg = resources.getString(R.string.the_preference);
        msg +=" "+resources.getString(R.string.is_remember_history_title);
        if(preferenceActivated)
            msg +=" "+resources.getString(R.string.activated);
        else
            msg +=" "+resources.getString(R.string.is_deactivated);
        msg += ".";
        msg += "\n\n";
        msg +=resources.getString(R.string.is_remember_history_title);
        msg +="\n";
        msg +=resources.getString(R.string.is_remember_history_summary);
        msg +=".";
        
        return msg;
    }
    
    public String errorCopiedMessage() {
        String mesg = resources.getString(R.string.error) +" "+ resources.getString(R.string.copied);
        return mesg;
    }
    
    /**
     * Too-long warning for voice sharing: the character count, the limit line for share_voice,
     * then the you_may_consider text followed by the save_voice text.
     */
    public String shareVoiceMessage(int textLength) {
        StringBuilder mesg = tooLongTextMessage(textLength);
        this.appendLowercaseString(mesg,R.string.share_voice);
        mesg.append(resources.getString(R.string.you_may_consider));
        mesg.append(" ");
        mesg.append(resources.getString(R.string.save_voice));
        return mesg.toString();
    }
    
    /**
     * Both arguments are shown one higher than given, so min 4 and pitch 9 give '<pitch title>
     * 5/10'.
     */
    public String pitchLabel(int min, int pitch) {
        String title = resources.getString( R.string.pitch );
        return title + " " + (min+1) + "/" + (pitch+1);
    }
    
    /**
     * Expects split[0] to hold the file name and split[1] the size. A null array or one with fewer
     * than two entries yields an empty string, and any extra entries are ignored. The name label
     * comes from resources, while 'Size: ' is a literal.
     */
    public String fileInfoMessage(String[] split) {
        String txtFileInfo = "";
        if (null != split && split.length >= 2) {
    
            StringBuilder builder = new StringBuilder();
            String fileName = split[0];
            String fileSize = split[1];
            builder.append(resources.getString(R.string.name));
            builder.append(": ");
            builder.append(fileName);
            builder.append("\n");
            builder.append("Size: ");
            builder.append(fileSize);
            builder.append("\n");

            txtFileInfo = builder.toString();
            
        }
        return txtFileInfo;
    }
    
    /**
     * A literal prefix followed by the app_name resource.
     */
    public String copiedFromMessage() {
        String mesg = "copied from "+resources.getString(R.string.app_name);
        return mesg;
    }
    
    /**
     * Three outcomes by getHistoriesMax. A value of 0 returns only the empty resource. A value of
     * -1 appends the limited-by-memory line, then drops the last five characters of the whole
     * message. Any other value appends the number after the title; for example, 20 ends the
     * message with ': 20'.
     */
    public String maxHistoryMessage(int getHistoriesMax) {
        
        String msg = resources.getString(R.string.empty)+
                "\n\n"+resources.getString(R.string.max_number_histories_title)+":"
                ;
        
        if(getHistoriesMax==-1) {
            msg += "\n"+
                    resources.getString(R.string.limited_by_memory_1);
            
            try{
                // If the message were shorter than five characters, substring would throw; the
                // exception is caught and the message is kept as built.
                msg = msg.substring(0, msg.length()-5);
            } catch(Exception e){
                e.printStackTrace();
            }
            
        } else if(getHistoriesMax==0) {
            return resources.getString(R.string.empty);
        } else {
            msg += " "+getHistoriesMax;
        }
        
        return msg;
    }
    /**
     * Same layout as pitchLabel, so min 0 and vel 4 give '<vel_ text> 1/5'.
     */
    public String velocityLabel( int min, int vel){
        return resources.getString(R.string.vel_)+" "+(min+1)+"/"+(vel+1);
    }
    /**
     * true yields the bare title; false appends the off text after a space.
     */
    public String keepScreenOnLabel(boolean quitarflagRestoreFocus){
        String title = resources.getString(R.string.keep_screen_on_title);
        String st = " "+resources.getString(R.string.off);
        return title + (quitarflagRestoreFocus ? "" : st);
    }
    
    public String activateHistoryLabel(){
        return
                resources.getString(R.string.activate)+" "+resources.getString(R.string.is_remember_history_title);
    }
    
    /**
     * linea is shown as the page number after the go-to and page labels.
     */
    public String textModifiedMessage( int linea) {
        return resources.getString(R.string.text_modified)
                +"\n"+
                resources.getString(R.string.go_to)
                +" "+resources.getString(R.string.page)+" "+linea;
    }
    
    /**
     * Explains the limit on opening another screen: the explanation, the save-text suggestion,
     * then the current character count and the maximum for open_other_activity, both formatted by
     * FileInfo.formatLong. A formatting failure drops only that number; the labels and line breaks
     * stay.
     */
    public String openOtherActivityLimitMessage(int textLength, int maxChars) {
        StringBuilder mesg = new StringBuilder();
        mesg.append(resources.getString(R.string.limit_open_other_activity_explanation));
        mesg.append(".");
        mesg.append("\n\n");
        mesg.append(resources.getString(R.string.you_may_consider));
        mesg.append(" ");
        mesg.append(resources.getString(R.string.save_text));
        mesg.append("\n\n");
        mesg.append(resources.getString(R.string.number_of_characters));
        mesg.append(" ");
        try {
            mesg.append(FileInfo.formatLong(textLength));
        } catch (Exception e) {
            e.printStackTrace();
        }
        mesg.append("\n");
        mesg.append(resources.getString(R.string.max_number_of_charts_allow_to));
        mesg.append(" ");
        mesg.append(resources.getString(R.string.open_other_activity));
        mesg.append(": ");
        try {
            mesg.append(FileInfo.formatLong(maxChars));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mesg.toString();
    }
    
    public Resources getResources() {
        return resources;
    }
    
    /**
     * Returns a resource id, not text; the caller resolves it with getString.
     */
    public int getAppTitleResId() {
        int str = R.string.vttv_full_pro;
        return str;
    }
    
    /**
     * The save-on-finish line is added only when playonFinishTitle is true.
     */
    public String cdtActivatedMessage(boolean playonFinishTitle) {
        String mesg = resources.getString(R.string.cdt);
        mesg +="\n"+resources.getString(R.string.activated);
        if(playonFinishTitle)
            mesg +="\n"+resources.getString(R.string.save_on_finish_cdt_title);
        return mesg;
    }
    
    public String megaphoneHideMessage() {
        String mesg = resources.getString(R.string.will_hide_megaphone);
        mesg +="\n"+ resources.getString(R.string.actual_preference)
                +" "+resources.getString(R.string.play_on_long_click_title)
                +"\n"+resources.getString(R.string.activated);
        return mesg;
    }
    
    /**
     * Returns an empty string when resources is null. Otherwise it gives three lines: the
     * recording label, the saved-files label with savedFileCount, and the wait text.
     */
    public String recordingProgressMessage(int savedFileCount) {

        if(resources == null) return "";
        
        StringBuilder mesg = new StringBuilder();
        mesg.append(resources.getString(R.string.recording_file_))
                .append("\n").append(resources.getString(R.string.number_of_files_saved_));
        mesg.append(" ").append(savedFileCount);
        mesg.append("\n");
        mesg.append(resources.getString(R.string.wait));
        return mesg.toString();
    }
    
    /**
     * Long-text warning for saving voice: the too-long header, the limit line for save_voice, the
     * slow and may-take-time notes, then the file estimate. For example, textLength 10000 and
     * maxChars 4000 end the message with '<label>: 3'.
     */
    public String saveVoiceWarning(int textLength, int maxChars) {
        StringBuilder mesg = tooLongTextMessage(textLength);
        this.appendLowercaseString(mesg,R.string.save_voice);
        mesg.append(resources.getString(R.string.it_can_be_done_but_will_be_slow));
        
        mesg.append("\n").append(resources.getString(R.string.long_text_process_may_take_time));

        mesg.append("\n");
        String approximateNumber = this.approximateFileCountMessage(textLength, maxChars);
        // The estimate always contains at least ': ', so this branch is taken each time the helper
        // returns.
        if(approximateNumber != null && approximateNumber.length() > 0){
            mesg.append(approximateNumber);
        }
        
        return mesg.toString();
    }
    
    public String endOfSearchMessage() {
        return resources.getString(R.string.end_of_document_search_finished);
    }
    
    /**
     * Same shape as appendLowercaseString but written inline, with the R.string._15_000 limit text
     * and a single trailing newline instead of a blank line.
     */
    public String shareTextMessage(int textLength) {
        String tempToLowerCase = resources.getString(R.string.share_text);
        tempToLowerCase = toLowerCaseSafe(tempToLowerCase);
        StringBuilder mesg = tooLongTextMessage(textLength);
        mesg.append(resources.getString(R.string.max_number_of_charts_allow_to));
        mesg.append(" ");
        mesg.append(tempToLowerCase);
        mesg.append(": ");
        mesg.append(resources.getString(R.string._15_000));
        mesg.append("\n");
        return mesg.toString();
    }
    
    /**
     * Empty when resources is null. Otherwise it gives the open-last-file title marked activated,
     * then the page and line numbers on the next line.
     */
    public String openLastFileMessage(int page, int linea) {
        
        if(resources == null) return "";
        
        StringBuilder mesg = new StringBuilder();
        mesg.append(resources.getString(R.string.open_last_file_on_create_title))
                .append(" ")
                .append(resources.getString(R.string.activated));
        mesg.append("\n").append(resources.getString(R.string.page));
        mesg.append(" ").append(page);
        mesg.append(" ").append(resources.getString(R.string.line));
        mesg.append(" ").append(linea);
        return mesg.toString();
    }
    
    public String audioManagerHelpLabel() {
        String mesg = resources.getString(R.string.audio_manager_help_title)+" "+resources.getString( R.string.activated );
        return mesg;
    }
    
    public String cursorToEndHelp() {
        return resources.getString(R.string.cursor_to_end_explanation);
    }
    
    public String deleteWordHelp() {
        return resources.getString(R.string.delete_word_with_cursor);
    }
    
    public String searchFromBeginningLabel(){
        return
                resources.getString(R.string.search)+" "+
                resources.getString(R.string.from_beginning);
    }
        
    public String cdtEndLabel(){
        return resources.getString(R.string.cdt)+"\n"
                +resources.getString(R.string.end);
    }
    
    public String cdtFinishedLabel() {
        return resources.getString(R.string.cdt)+"\n"
                + resources.getString(R.string.text_has_finished);
    }
    
    public String insertDescriptionLabel() {
        return resources.getString(R.string.insert_description);
    }
    
    public String showPagesLabel(){
        return
                resources.getString(R.string.show)+" "+
                        resources.getString(R.string.bar_pages);
    }
    public String showLinesLabel(){
        return
                resources.getString(R.string.show)+" "+
                resources.getString(R.string.bar_lines);
    }
    
    /**
     * Appends hideButtonExplanation after a blank line, as copyTextExplanation does.
     */
    public String deleteAllExplanation() {
        String mesg = resources.getString( R.string.delete_all_text_explanation );
        mesg += "\n\n"+hideButtonExplanation();
        return mesg;
    }
    
    public String modifyingPreferenceMessage() {
        return resources.getString(R.string.modifying_preference_)
                +"\n-"+resources.getString(R.string.main_screen_title);
    }
    
    public String copyTextExplanation() {
        String mesg = resources.getString( R.string.copy_text_explanation );
        mesg += "\n\n"+hideButtonExplanation();
        return mesg;
    }
    
    public String actualPreferenceMessage() {
        String mesg = resources.getString( R.string.actual_preference );
        mesg += "\n"+resources.getString( R.string.main_screen_title );
        return mesg;
    }
    
    public String shareTextAddedLabel() {
        return resources.getString(R.string.share)+" "+
                resources.getString(R.string.text_added);
    }
    
    /**
     * Two lines: the only-for text with the vttv title below it.
     */
    public String onlyForMessage() {
        
        String mesg = resources.getString( R.string.only_for );
        String title = resources.getString( R.string.vttv );
        mesg +="\n"+title;
        return mesg;
    }
    
    /**
     * The saveAnd labels share the form '<save> <and_> <target>', with one space between parts.
     */
    public String saveAndOpenFileLabel(){
        return
                resources.getString(R.string.save)+" "+
                        resources.getString(R.string.and_)+" "+
                        resources.getString(R.string.open_file_get_content);
    }
    public String saveAndPreferencesLabel(){
        return
                resources.getString(R.string.save)+" "+
                        resources.getString(R.string.and_)+" "+
                        resources.getString(R.string.preferences);
    }
    public String saveAndRecorderLabel(){
        return
                resources.getString(R.string.save)+" "+
                        resources.getString(R.string.and_)+" "+
                        resources.getString(R.string.recorder);
    }
    public String saveAndListFilesLabel(){
        return
                resources.getString(R.string.save)+" "+
                        resources.getString(R.string.and_)+" "+
                        resources.getString(R.string.list_files);
    }


}
