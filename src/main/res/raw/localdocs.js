/*
 * Mandatos script for saved session pages (offline viewer), injected after jQuery.
 * Talks to the app through the JavaScript interface HTMLViewer.
 */
$(document).ready(function() {
	// document links: the icon shows the local state of the document
	$("a[href^='mandatos:id']").each(function() {
		var documentURL = $(this).attr("href");
		var img = $(this).children("img").filter(function() {
			return $(this).css("display") != "none";
		});
		img.attr("src", HTMLViewer.getIconfromOfflineURL(documentURL));
	});
	// links to server pages can't be followed offline
	$("a[href]").not("[href^='mandatos:']").removeAttr("href");
});
