/*
 * Mandatos web app script, injected after jQuery into every SessionNet page shown in the app.
 * Talks to the app through the JavaScript interface SessionNetApp.
 */
$(document).ready(function() {
	if (typeof SessionNetApp == "undefined") {
		return;
	}
	// document links: the icon shows the local state, the document is queued for the background download
	$("a[href^='mandatos:id']").each(function() {
		var documentURL = $(this).attr("href");
		if (documentURL.indexOf("ext=pdf") == -1) {
			return;
		}
		var img = $(this).children("img").filter(function() {
			return $(this).css("display") != "none";
		});
		img.attr("src", SessionNetApp.getDocumentIconURL(documentURL));
		SessionNetApp.addDocumentToDownloadQueue(documentURL);
	});
	// session links ("dd.mm.yyyy ..."): the sessions of each month shown, and the pages of released sessions
	var months = {};
	$("a[href*='__ksinr=']").each(function() {
		var href = $(this).attr("href");
		var date = /^(\d\d)\.(\d\d)\.(\d{4})/.exec($.trim($(this).text()));
		var sinr = /__ksinr=(\d+)/.exec(href);
		if (date == null || sinr == null) {
			return;
		}
		var month = "&yyyy=" + date[3] + "&mm=" + date[2];
		if (!months[month]) {
			months[month] = true;
			SessionNetApp.downloadSessionXML("id=" + sinr[1] + "&type=tm" + month);
		}
		if (href.indexOf("to0040.") != -1) {
			SessionNetApp.downloadSessionXML("id=" + sinr[1] + "&type=si" + month);
		}
	});
	// appointment links: the app takes them over when its setting says so
	$("a[href*='yvcs.']").each(function() {
		var href = $(this).attr("href");
		SessionNetApp.addCalenderData(href.substring(href.indexOf("?") + 1), 1);
	});
});
